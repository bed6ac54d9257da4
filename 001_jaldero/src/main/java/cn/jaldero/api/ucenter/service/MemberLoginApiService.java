/*
 * Contract that returns, wrapped in a ResultCode, the member tied to a session id and client IP.
 */
package cn.jaldero.api.ucenter.service;

import cn.jaldero.api.ucenter.vo.member.MemberVo;
import cn.jaldero.support.ResultCode;

/**
 * 用户中心登录服务的客户端接口
 */
public interface MemberLoginApiService {
    ResultCode<MemberVo> getLogonMemberByEncodeOrSessid(String sessid, String ip);
}
