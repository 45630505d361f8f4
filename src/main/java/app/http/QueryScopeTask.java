/*
 * Fetches the SDK's permission scope from a server on whatever thread runs it. It posts encrypted
 * credentials with a random nonce, decrypts the JSON reply and reports the outcome to the
 * listener. A reply is accepted only if its code is 0 and it echoes the nonce that was sent.
 */
package app.http;

import app.ble.codec.CommandCodec;

import com.cyraria.nbiot.enumation.CommandResultEnum;
import com.cyraria.nbiot.interfaces.HttpRequestListener;
import com.cyraria.nbiot.util.EncryptionUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryScopeTask implements Runnable {

    public final String operatorCode;
    public final String bleSdkSecret;
    public final HttpRequestListener listener;

    public QueryScopeTask(String operatorCode, String bleSdkSecret, HttpRequestListener listener) {
        this.operatorCode = operatorCode;
        this.bleSdkSecret = bleSdkSecret;
        this.listener = listener;
    }


    @Override
    public void run() {
        HttpURLConnection connection = null;
        // The endpoint can be overridden through the nbiot.scope.url system property; otherwise
        // the built-in default is used.
        String serverUrl = System.getProperty("nbiot.scope.url", "http://203.0.113.10:8081/api/v2/app/ble-sdk/query/scope");
        try {
            HashMap<String, Object> params = new HashMap<>();
            //随机生成的参数，方便消息验证
            int nonce = new SecureRandom().nextInt(9999);
            params.put("operatorCode", operatorCode);
            params.put("bleSdkSecret", bleSdkSecret);
            params.put("nonce", nonce);

            //加密参数
            String postData = CommandCodec.encryptParams(params);
            // The encrypted parameter string is sent as the raw body, encoded with the platform
            // default charset.
            byte[] postContent = postData.getBytes();

            URL url = new URL(serverUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 5 seconds. A timeout throws and is reported
            // through the catch as RESULT_UNKNOWN_ERROR.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            dos.write(postContent);
            dos.flush();
            dos.close();
            // Any status other than 200 is reported with the HTTP status code and message, and the
            // body is not read.
            if (connection.getResponseCode() != 200) {
                listener.requestFail(connection.getResponseCode(), connection.getResponseMessage());
                return;
            }

            //解析返回值
            EncryptionUtil encryptionUtil = EncryptionUtil.getInstance();
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Reads the whole body in 1 KB chunks until end of stream, because decryption needs
            // the complete text.
            while ((len = inputStream.read(buffer)) != -1) {
                bout.write(buffer, 0, len);
            }
            inputStream.close();
            //解密返回结果
            String response = bout.toString();
            String responseStr = encryptionUtil.decrypt(response);
            // getInt and getString throw JSONException when code or msg is missing, which ends in
            // the catch block.
            JSONObject responseJson = new JSONObject(responseStr);
            int resultCode = responseJson.getInt("code");
            String resultMsg = responseJson.getString("msg");
            //根据返回结果，判断请求是否成功
            if (resultCode != 0) {
                listener.requestFail(resultCode, resultMsg);
                return;
            }
            //如果请求成功，解析返回数据
            JSONObject dataJson = responseJson.getJSONObject("data");
            JSONArray scopeJsonArray = null;
            // scope is optional, so a matching nonce without it still succeeds with an empty list.
            // nonce is required.
            if (dataJson.has("scope")) scopeJsonArray = dataJson.getJSONArray("scope");
            int nonceResponse = dataJson.getInt("nonce");//返回的唯一识别码
            //判断返回数据是否匹配，并返回数据
            if (nonceResponse == nonce) {
                // Example: sent nonce 1234, reply nonce 1234 and scope [1, 3] gives
                // requestSuccess([1, 3]). A reply nonce of 4321 gives
                // RESULT_PERMISSION_VERIFY_FAILED instead.
                List<Integer> permissionList = new ArrayList<>();
                if (scopeJsonArray != null) {
                    for (int i = 0; i < scopeJsonArray.length(); i++) {
                        permissionList.add(scopeJsonArray.getInt(i));
                    }
                }
                listener.requestSuccess(permissionList);
            } else {
                listener.requestFail(
                        CommandResultEnum.RESULT_PERMISSION_VERIFY_FAILED.getCode(),
                        CommandResultEnum.RESULT_PERMISSION_VERIFY_FAILED.getMsg()
                );
            }

        } catch (Exception e) {
            // Network, decryption and JSON failures all land here with the exception text as the
            // reason. An exception thrown from requestSuccess lands here too.
            listener.requestFail(
                    CommandResultEnum.RESULT_UNKNOWN_ERROR.getCode(),
                    e.toString()
            );
        } finally {
            // Runs on every exit path, including the early returns, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


}
