/*
 * Holds fixed strings for the app: the keys under which the signed-in user's details are saved,
 * and one ready-made HTML page. The keys are passed to the app's preference manager. For example,
 * the group list reads the user id with CUR_USER_ID. Nothing here is computed; every field is a
 * public static final constant, fixed when the class loads.
 */
package com.zentavan.sangharsha.zentavan.constants;

/**
 * Each CUR_USER_ key names one stored field of the current user. If a key's text changes, values
 * already saved under the old text can no longer be found through that key.
 */
public class UserConstants {
    /**
     * GroupFragment reads this key with getLong, so whatever is stored under it must be written as
     * a long. That id is then sent to the server as user_id.
     */
    public static final String CUR_USER_ID="cur_user_id";
    public static final String CUR_USER_NAME="cur_user_name";
    public static final String CUR_USER_ADDRESS="cur_user_address";
    public static final String CUR_USER_PHONE="cur_user_phone";
    public static final String CUR_USER_EMAIL="cur_user_email";
    public static final String CUR_USER_GENDER="cur_user_gender";
    public static final String CUR_USER_REFERRAL_CODE="cur_user_referral_code";
    public static final String CUR_USER_PROFILE_PIC="cur_user_profile_pic";
    public static final String CUR_USER_TOKEN="cur_user_token";
    public static final String USER_BASIC_DATA_SHARED_PREF="user_basic_data_shared_pref";


    /**
     * A complete HTML page built by joining string literals. An outer grey table centres a white
     * card at most 400px wide. The card's first table holds a round 50px avatar beside a name, and
     * its second table holds a paragraph of text followed by a full-width story image. Every name,
     * text and image address is written directly into the literal, with no placeholders, so every
     * read of this field yields the same markup.
     */
    public static final String STORY_SHARE_HTML = "<html>\n" +
            "<body>\n" +
            "<table border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\"\n" +
            "       style=\"max-width:100%; background:#e9e9e9; padding:0px 0px\">\n" +
            "    <tr>\n" +
            "        <td>\n" +
            "            <table border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\"\n" +
            "                   style=\"max-width:400px; margin-top:5px;background:#ffffff; padding: 0px 5px;\">\n" +
            "                <tbody>\n" +
            "                <tr>\n" +
            "                    <td style=\" margin: 0;    padding: 0;\">\n" +
            "                        <table border=\"0\" cellpadding=\"10\" cellspacing=\"0\" width=\"100%\"\n" +
            "                               style=\" background:#ffffff; color:#1a1a1a; line-height:150%; text-align:center; border-bottom:1px solid #e9e9e9; font-family:300 14px 'Helvetica Neue', Helvetica, Arial, sans-serif;\">\n" +
            "                            <tbody>\n" +
            "                            <tr>\n" +
            "                                <td valign=\"top\" align=\"left\" width=\"50\" style=\"background-color: #ffffff;\">\n" +
            "                                    <!--a href=\"https://www.swiggy.com/\" target=\"_blank\"-->\n" +
            "                                        <img alt=\"Alex Morgan\" style=\"width:50px;height:50px;border-radius:50px \"\n" +
            "                                             src=\"http://app.example/api/v1/dp/user/61.jpg\">\n" +
            "                                    <!--/a-->\n" +
            "                                </td>\n" +
            "                                <td>\n" +
            "                                    <p style=\" text-align:left;font-size: 16px;color:#003180; font-family:'Arial', 'Helvetica Neue',Helvetica,Arial,sans-serif !important ;\">\n" +
            "                                        Alex morgan </p>\n" +
            "                                </td>\n" +
            "                            </tr>\n" +
            "                            </tbody>\n" +
            "                        </table>\n" +
            "                        <br/>\n" +
            "                        <table cellspacing=\"0\" cellpadding=\"6\" width=\"100%\"\n" +
            "                               style=\" color:#000000; margin-top:-15px;line-height:100%; text-align:center; font:300 16px 'Roboto', 'Helvetica Neue',Helvetica,Arial,sans-serif !important; \"\n" +
            "                               border=\"0\">\n" +
            "                            <tbody>\n" +
            "                            <tr width=\"100%\" style=\"text-align:left; text-indent:0px\">\n" +
            "                                <td>\n" +
            "                                    <p style=\" text-align:left;font-size: 14px; style=\"text-align:left;font-family:'Roboto','Helvetica Neue',Helvetica,Arial,sans-serif!important;;\">\n" +
            "                                        What happens is when user selects the English language ,everything works perfectly i.e user inserts the data into database and then retrieve it in the text fields p\n" +
            "roperly but when user selects Hindi language and inserts data into database in Hindi language it displays text fields value as\n" +
            "                                         </p>\n" +
            "                                <img src=\"http://app.example/api/v1/dp/story/138.jpg\" style=\"width:100%\"/>\n" +
            "                                </td>\n" +
            "                            </tr>\n" +
            "                            </tbody>\n" +
            "                        </table>\n" +
            "                                            \n" +
            " </table>\n" +
            "</body>                 \n" +
            "</html>" ;
}
