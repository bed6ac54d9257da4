/*
 * Serializable value object carrying a member's id and nickname, with nothing beyond plain getters
 * and setters.
 */
package cn.jaldero.api.ucenter.vo.member;

import java.io.Serializable;

public class MemberVo implements Serializable {
    private Long id;
    private String nickname;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
