/*
 * The answer to the device check, held in plain nested classes. The status strings and addInfo1
 * are codes read elsewhere. The tests see the int securityQuestion.id sent back in the update
 * request as text.
 */
package com.belretec.common.data.models.response;

public class CheckDeviceResponse {
    public String deviceStatus;
    public String simStatus;
    public UserInfo userInfo;
    public AddInfo addInfo;

    public static class UserInfo {
        public String tempVPA;
        public String mobileNumber;
        public SecurityQuestion securityQuestion;
    }

    public static class SecurityQuestion {
        public int id;
        public String question;
    }

    public static class AddInfo {
        public String addInfo1;
    }
}
