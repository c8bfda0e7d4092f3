/*
 * Wraps each server call in a blocking method that opens an HttpURLConnection under host, may
 * write a UTF-8 JSON body, checks the status code and turns the reply into a string, boolean, int
 * or list of maps. Login and sign-up store the returned user id and name in DataManager. Most
 * later calls send DataManager's key as a request header, so that key must be set before them. No
 * method throws: each catches every exception, prints it and returns its default. Because the
 * calls block on network I/O, Android requires them to run off the main thread.
 */
package com.galrerex.gait.Managers;

import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;


public class NetworkManager {

    /**
     * Every endpoint path is appended to this base; it is public and non-final, so reassigning it
     * redirects all later calls.
     */
    public static String host = "https://api.stride.example";

    /**
     * Private, so the instance built at class load is the only one and callers must use
     * getInstance.
     */
    private NetworkManager() {
    }

    /**
     * Posts the email and returns text rather than throwing: Success only on 201, an error text
     * carrying any other code, and the initial text if the request itself fails.
     */
    public String registerInterest(String email) {
        String rasp = "RegisterInterest try catch error";
        try {

            URL obj = new URL(host + "/interests");
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Email", email);

            // Must come before getOutputStream, which refuses to open a body stream otherwise.
            con.setDoOutput(true); //and set doOutput to true
            // Send post request
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(jsonObject.toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();

            // The response body is never read here; only the status decides the result.
            int responseCode = con.getResponseCode();
            if (responseCode == 201) rasp = "Success";
            else
                rasp = "Error: Response Code: " + responseCode;


        } catch (Exception e) {
            e.printStackTrace();
        }

        return rasp;
    }

    /**
     * Returns the server's IsValid flag only on 200; any other status, an unparsable body or a
     * missing IsValid field falls through to false.
     */
    public Boolean validateCode(String code) {
        Boolean isValid = false;
        try {
            URL obj = new URL(host + "/accesscode/validate");
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");

            JSONObject body = new JSONObject();
            body.put("AccessCode", code);

            con.setDoOutput(true); //and set doOutput to true
            // Send post request
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(body.toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();
            if (responseCode == 200) {

                // Joins lines without separators, which keeps JSON intact because line breaks
                // there are only whitespace.
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                String raspuns = response.toString();
                JSONObject jsonObject = new JSONObject(raspuns);
                return jsonObject.getBoolean("IsValid");

            } else {
                Log.e("validateCode", responseCode + "");
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return isValid;
    }

    /**
     * Maps the status to a fixed token the caller branches on: 406 gives signup, 401 wrong pass,
     * and 200 loginsuccess after storing UserId and Username; anything else, including a thrown
     * exception, leaves error.
     */
    public String login(String email, String password) {
        String rasp = "error";

        try {

            URL obj = new URL(host + "/users/login");
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");

            JSONObject body = new JSONObject();
            body.put("Email", email);
            body.put("Password", password);
            body.put("DeviceType", "android");
            body.put("DeviceId", "abx32435435345fn0");
            body.put("IsLoggedIn", true);
            body.put("PushToken", "pushtokentest");
            // Milliseconds here, whereas createMessage sends whole seconds.
            body.put("Timestamp", System.currentTimeMillis());

            con.setDoOutput(true); //and set doOutput to true

            // Send post request
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(body.toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();
            if (responseCode == 406)
                rasp = "signup";
            else if (responseCode == 401)
                rasp = "wrong pass";
            else if (responseCode == 200) {

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                String raspuns = response.toString();
                JSONObject jsonObject = new JSONObject(raspuns);
                // Both fields must be present; if Username is missing, userID is already stored
                // while the result stays error.
                DataManager.getInstance().userID = jsonObject.getString("UserId");
                DataManager.getInstance().userName = jsonObject.getString("Username");
                rasp = "loginsuccess";

            } else
                Log.e("Error", responseCode + "");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rasp;
    }

    /**
     * Registers a non-anonymous account and, on 201 only, stores the returned UserId and Username
     * like login does; returns success, Can`t create user for another status, or error when an
     * exception is thrown.
     */
    public String createUser(String email, String pass) {
        String rasp = "error";

        try {
            URL obj = new URL(host + "/users");
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");

            JSONObject body = new JSONObject();
            body.put("PushToken", "pushtokentest");
            body.put("DeviceType", "android");
            body.put("Email", email);
            body.put("Password", pass);
            body.put("IsAnonymous", false);
            body.put("GenderPreference", "any");

            con.setDoOutput(true); //and set doOutput to true
            // Send post request
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(body.toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();
            if (responseCode == 201) {

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                String raspuns = response.toString();
                JSONObject jsonObject = new JSONObject(raspuns);
                DataManager.getInstance().userID = jsonObject.getString("UserId");
                DataManager.getInstance().userName = jsonObject.getString("Username");
                rasp = "success";

            } else {
                Log.e("Error", responseCode + "");
                rasp = "Can`t create user";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rasp;
    }

    /**
     * Returns one String map per chat, with keys copied from the JSON (SenderId becomes senderid)
     * and Timestamp replaced by display text. Never returns null: a non-200 status or any
     * exception yields an empty list, dropping chats already parsed.
     */
    public ArrayList getMessages(String userid) {
        ArrayList chatarray = null;
        try {
            URL obj = new URL(host + "/users/" + userid + "/chats");
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            con.addRequestProperty("key" , DataManager.getInstance().key);

            int responseCode = con.getResponseCode();
            if (responseCode == 200) {

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                String raspuns = response.toString();
                JSONArray jsonArray = new JSONArray(raspuns);
                chatarray = new ArrayList<HashMap>();

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject temp = (JSONObject) jsonArray.get(i);

                    HashMap<String, String> chathash = new HashMap<String, String>();
                    chathash.put("senderid", temp.getString("SenderId"));
                    chathash.put("ReceiverId", temp.getString("ReceiverId"));
                    chathash.put("ReceiverUsername", temp.getString("ReceiverUsername"));
                    // Android's org.json getString coerces booleans to text, so these entries hold
                    // the strings true or false.
                    chathash.put("IsChatActive", temp.getString("IsChatActive"));
                    chathash.put("IsChatBlockedBySender", temp.getString("IsChatBlockedBySender"));
                    chathash.put("IsChatBlockedByReceiver", temp.getString("IsChatBlockedByReceiver"));
                    chathash.put("LastMessage", temp.getString("LastMessage"));

                    // server timestamp is in seconds; shows the time for today's chats, otherwise dd/MM/yyyy and time
                    long userDate = temp.getLong("Timestamp");
                    // Converts seconds to milliseconds, as DateUtils and SimpleDateFormat expect;
                    // for example 1,700,000,000 becomes 1,700,000,000,000.
                    userDate = userDate * 1000L;
                    SimpleDateFormat simpleDateFormat = null;
                    String finalDateString = null;
                    // Both formats use the device's default time zone; the newline splits each
                    // label into two display lines, for example Today above 14:05.
                    if (DateUtils.isToday(userDate)) {
                        simpleDateFormat = new SimpleDateFormat("HH:mm");
                        finalDateString = "Today" + "\n" + simpleDateFormat.format(userDate);
                    } else {
                        simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy" + "\n" + "HH:mm");
                        finalDateString = simpleDateFormat.format(userDate);
                    }

                    chathash.put("Timestamp", finalDateString);

                    // Overwritten on every pass, so after the loop DataManager holds the receiver
                    // of the last chat in the array.
                    DataManager.getInstance().receiverUsername = chathash.get("ReceiverUsername");
                    DataManager.getInstance().receiverId = chathash.get("ReceiverId");
                    chatarray.add(chathash);
                }

            } else {
                chatarray = new ArrayList<HashMap>();
            }

        } catch (Exception e) {
            e.printStackTrace();
            chatarray = new ArrayList<HashMap>();
        }

        return chatarray;
    }

    /**
     * Expects a JSON object keyed by the strings 0, 1, 2 and so on, and asks for keys 0 through
     * length minus 1. A gap in the numbering or any other key makes get throw, and the catch then
     * returns an empty list.
     */
    public ArrayList getMatch(String userid) {
        ArrayList userarray = null;
        try {
            URL obj = new URL(host + "/users/" + userid + "/match");
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            con.addRequestProperty("key" , DataManager.getInstance().key);

            int responseCode = con.getResponseCode();
            if (responseCode == 200) {

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                String raspuns = response.toString();
                JSONObject jsonObject = new JSONObject(raspuns);
                userarray = new ArrayList<HashMap>();

                for (int i = 0; i < jsonObject.length(); i++) {
                    JSONObject temp = (JSONObject) jsonObject.get(String.valueOf(i));
                    HashMap match = new HashMap();
                    // The map keys differ from the JSON names (userIDD, matchedusers,
                    // matchedusername, timestamp), so callers must use these exact spellings.
                    match.put("userIDD", temp.getString("UserId"));
                    match.put("matchedusers", temp.getString("MatchedUserId"));
                    match.put("matchedusername", temp.getString("MatchedUsername"));
                    match.put("timestamp", temp.getString("Timestamp"));
                    userarray.add(match);
                }

            } else {
                    System.out.println(responseCode);
                    userarray = new ArrayList<HashMap>();
                }

        } catch (Exception e) {
            e.printStackTrace();
            userarray = new ArrayList<HashMap>();
        }

        return userarray;
    }


    /**
     * Value 0 selects unblock, 1 selects block, and any other value selects delete. The action
     * goes in the query string of a PUT on the current user's chat with userid, and the result is
     * success only on 200.
     */
    public String blockUser(int actionValue, String userid) {

        String rasp = "error";

        try {
            String action;
            if (actionValue==0 )
                action = "unblock";
            else if (actionValue ==1)
                action = "block";
            else
                action = "delete";

            // The owner is DataManager.userID, as set by login or createUser; userid is the other
            // party in the chat.
            URL obj = new URL(host + "/users/" + DataManager.getInstance().userID +
                    "/chats/" + userid + "?action=" + action);

            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("PUT");
            con.addRequestProperty("key", DataManager.getInstance().key);

            int responseCode = con.getResponseCode();
            if (responseCode == 200) {
                // The body is read and discarded; only the 200 status matters.
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                rasp = "success";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rasp;
    }


    /**
     * Fetches the userid–receiverid conversation, optionally from startdate onward; startdate is
     * appended to the query as given. The list is never null: it is empty on failure but keeps any
     * entries parsed before an exception.
     */
    public ArrayList<HashMap<String, String>> getMessage(String userid, String receiverid, String startdate) {
        ArrayList<HashMap<String, String>> listOfMessages = new ArrayList<HashMap<String, String>>();
        try {
            String url = host + "/users/" + userid + "/messages/" + receiverid;

            if (startdate != null)
                url += "?startdate=" + startdate;

            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            con.addRequestProperty("key" , DataManager.getInstance().key);

            int responseCode = con.getResponseCode();
            if (responseCode == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                String raspuns = response.toString();
                JSONArray jsonArray = new JSONArray(raspuns);

                // Walks the array from last to first, so the result is in reverse server order;
                // server items A, B, C come back as C, B, A.
                for (int i = jsonArray.length() - 1; i >= 0; i--) {

                    JSONObject temp2 = (JSONObject) jsonArray.get(i);

                    HashMap<String, String> messagehash = new HashMap<String, String>();
                    messagehash.put("MessageId", temp2.getString("MessageId"));
                    messagehash.put("SenderId", temp2.getString("SenderId"));
                    messagehash.put("ReceiverId", temp2.getString("ReceiverId"));
                    messagehash.put("Text", temp2.getString("Text"));
                    messagehash.put("IsRead", temp2.getString("IsRead"));


                    // Kept as the raw number in text form; deleteMessege parses this same string
                    // back with Long.parseLong.
                    long time = temp2.getLong("Timestamp");
                    messagehash.put("Timestamp", time + "");

                    listOfMessages.add(messagehash);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return listOfMessages;
    }


    /**
     * Posts the text and returns that same text on 201, Chat Problem!!! on another status, and
     * error when an exception is thrown.
     */
    public String createMessage(String text, String userid, String receiverid) {
        String rasp = "error";
        try {
            URL obj = new URL(host + "/users/" + userid + "/messages/" + receiverid);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");
            con.addRequestProperty("key" , DataManager.getInstance().key);

            JSONObject body = new JSONObject();
            body.put("Text", text);
            // Integer division drops the milliseconds, so 1,700,000,000,999 becomes 1,700,000,000.
            body.put("Timestamp", System.currentTimeMillis() / 1000);

            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(body.toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();
            if (responseCode == 201) {

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                rasp = text;

            } else {
                Log.e("Error", responseCode + "");
                rasp = "Chat Problem!!!";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rasp;
    }

    /**
     * Returns WalkingProgress as an int, or -1 for a non-200 status, a missing field or a value
     * that is not a whole number; -1 is the caller's only failure signal.
     */
    public int getExtra(String userid) {

        int extraVal = -1;
        try {
            URL obj = new URL(host + "/users/" + userid + "/extrainfo");
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            con.addRequestProperty("key" , DataManager.getInstance().key);

            int responseCode = con.getResponseCode();
            if (responseCode == 200) {

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                String raspuns = response.toString();
                JSONObject jsonObject = new JSONObject(raspuns);
                // The value is read as text and then parsed, so 42 works but 42.5 throws and
                // leaves -1.
                extraVal = Integer.parseInt(jsonObject.getString("WalkingProgress"));
            } else {

                Log.e("Error: ", "Response Code: " + responseCode);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return extraVal;
    }

    /**
     * Posts the readings array as the whole body, taking the key as a parameter instead of from
     * DataManager; returns success on 201 and error otherwise.
     */
    public String sendReadings(String userid, String key, JSONArray readings) {
        String rasp = "error";
        try {
            URL obj = new URL(host + "/users/" + userid + "/accdata");
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");
            con.addRequestProperty("key" , key);

            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(readings.toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();
            if (responseCode == 201) {
                rasp = "success";
            } else {
                Log.e("Error", responseCode + "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rasp;
    }

    /**
     * Reports userid with a reason and comment, naming DataManager.userID as the reporter. On 201
     * it returns the raw response body, so the result can be any server text; otherwise it returns
     * Chat Problem!!! or error.
     */
    public String reportUser(String reason, String userid, String comment) {
        String rasp = "error";

        try {
            URL obj = new URL(host + "/users/" + userid + "/report");
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");
            con.addRequestProperty("key" , DataManager.getInstance().key);

            JSONObject body = new JSONObject();
            body.put("Comment", comment);
            body.put("Reason", reason);
            body.put("ReporterUserId", DataManager.getInstance().userID);

            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(body.toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();
            if (responseCode == 201) {

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                String raspuns = response.toString();

                rasp = raspuns;

            } else {
                Log.e("Error", responseCode + "");
                rasp = "Chat Problem!!!";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rasp;
    }
    /**
     * Sends a DELETE whose body is a one-element array that identifies the message by sender,
     * receiver and timestamp; nothing is returned, and failures are only printed.
     */
    public void deleteMessege(String senderId ,String receiverId , String timestamp , String userid)
    {
        try{
            URL obj = new URL(host + "/users/" + userid + "/messages");
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("DELETE");
            con.addRequestProperty("key" , DataManager.getInstance().key);

            JSONArray jarr = new JSONArray();
            JSONObject message = new JSONObject();
            message.put("SenderId" , senderId);
            message.put("ReceiverId", receiverId);
            // timestamp must be a whole-number string, such as the Timestamp values getMessage
            // produces; anything else throws NumberFormatException before any body is written.
            message.put("Timestamp" , Long.parseLong(timestamp));
            jarr.put(message);

            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(jarr.toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();
            // The body is read whatever the status; for error statuses getInputStream throws, and
            // control lands in the catch.
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static NetworkManager ourInstance = new NetworkManager();

    public static NetworkManager getInstance() {
        return ourInstance;
    }
}
