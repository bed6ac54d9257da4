package cn.jaldero.stubs;

import cn.jaldero.api.ucenter.service.MemberLoginApiService;
import cn.jaldero.api.ucenter.vo.member.MemberVo;
import cn.jaldero.support.ResultCode;
import cn.jaldero.support.ResultCodeHelper;

import java.io.IOException;
import java.util.Properties;

import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Stand-in for the user-centre sign-in service, which is not rebuilt here. Its members come from
 * stub-members.properties (sessid=id,nickname): a known sessid gives its member, any other a failure.
 */
public class MemberLoginApiServiceStub implements MemberLoginApiService {
    private final Properties members;

    public MemberLoginApiServiceStub() throws IOException {
        members = PropertiesLoaderUtils.loadAllProperties("stub-members.properties");
    }

    @Override
    public ResultCode<MemberVo> getLogonMemberByEncodeOrSessid(String sessid, String ip) {
        String member = members.getProperty(sessid);
        if (member == null) {
            return ResultCodeHelper.getFailure("1203", "用户未登录或会话已过期");
        }
        String[] fields = member.split(",");
        MemberVo vo = new MemberVo();
        vo.setId(Long.valueOf(fields[0].trim()));
        vo.setNickname(fields[1].trim());
        return ResultCode.getSuccessReturn(vo);
    }
}
