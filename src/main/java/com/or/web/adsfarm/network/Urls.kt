package com.or.web.adsfarm.network

/**
 * @BaseUrl 을 명시한다
 */
class Urls{
    /**
     * Page URLs are built on AppUrl at compile time. WEB_SSO_LOGIN_URL is a bare token, not a full
     * address.
     */
    companion object {
        /** 서버 주소 */
        const val AppUrl = "https://www.app-server.example"

        //홈페이지 메인
        const val WEB_MAIN_URL = AppUrl

        //홈페이지 login url
        const val WEB_LOGIN_URL = "${AppUrl}/cyber/cm/mcom/getPmco000a00.do"

        //홈페이지 introduction url
        const val WEB_INTO_URL = "${AppUrl}/cyber/cm/mcom/pmco000b00.do"

        //홈페이지 introduction info url
        const val WEB_INTO_INFO_URL = "${AppUrl}/cyber/cm/mcom/pmco000b00.do"

        //SSO로그인 처리 url
        const val WEB_SSO_LOGIN_URL = "stsso2"
    }
}
