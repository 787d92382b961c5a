/*
 * Selects the authentication path; only ID_PW requires a stored ID and password.
 */
package kr.evrorel.qrwidget.data

enum class LoginMode { ID_PW, KAKAO, NAVER }
