package cn.jaldero.untrans;

public interface AttackTestService {

    /**
     * @param ip 请求ip
     * @param uri 请求uri
     * @return true:可以放行；否则为false
     */
    boolean checkBlackReq(String ip, String uri);

    /**
     * 按ip+uri加入黑名单
     * @param ip 请求ip
     * @param uri 请求uri
     * @param disableMin 禁用分钟数
     */
    void addRealBlack(String ip, String uri, int disableMin);

    /**
     * 获取规则脚本
     */
    String getRegScript(String requestURI);

}
