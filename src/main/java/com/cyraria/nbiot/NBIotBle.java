/*
 * Holds the SDK's process-wide permission list. init validates the credentials and fetches the
 * granted scope on a new thread through QueryScopeTask, and hasPermission checks a command against
 * that list. Until the request succeeds the list is empty, so every check returns false.
 */
package com.cyraria.nbiot;

import app.http.QueryScopeTask;
import app.log.LoggerApi;
import app.log.SdkLogger;

import android.text.TextUtils;

import com.cyraria.nbiot.enumation.CommandPermissionEnum;
import com.cyraria.nbiot.enumation.CommandResultEnum;
import com.cyraria.nbiot.interfaces.HttpRequestListener;

import java.util.ArrayList;
import java.util.List;

public class NBIotBle {

    public static volatile NBIotBle instance;
    public final List<Integer> permissionList = new ArrayList<>();
    public final LoggerApi logger = SdkLogger.getInstance();

    public static NBIotBle getInstance() {
        if (instance == null) {
            synchronized (NBIotBle.class) {
                if (instance == null) {
                    instance = new NBIotBle();
                }
            }
        }
        return instance;
    }


    /**
     * SDK初始化、查询sdk权限
     */
    public void init(String bleSdkSecret, String operatorCode, boolean logEnabled) {
        ((SdkLogger) logger).setLogEnabled(logEnabled);
        // The log flag is applied before validation, so it takes effect even when init returns
        // early for a missing secret or operator code.
        if (TextUtils.isEmpty(bleSdkSecret)){
            logger.error("NBBleSDK::", "secretKey can't be empty");
            return;
        }
        if (TextUtils.isEmpty(operatorCode)){
            logger.error("NBBleSDK::", "operatorCode can't be empty");
            return;
        }
        HttpRequestListener httpRequestListener = new HttpRequestListener() {
            @Override
            public void requestSuccess(List<Integer> scope) {
                // Runs on the request thread. The list is replaced rather than extended, so
                // repeated init calls do not pile up codes.
                permissionList.clear();
                if (scope != null){
                    permissionList.addAll(scope);
                }
                logger.info("NBBleSDK::", "Code:"+CommandResultEnum.RESULT_SDK_INIT_SUCCESS.getCode() + "  Msg:"+CommandResultEnum.RESULT_SDK_INIT_SUCCESS.getMsg());
            }

            @Override
            public void requestFail(int errorCode, String reason) {
                // A failed request removes every permission granted by an earlier init.
                permissionList.clear();
                logger.error("NBBleSDK::", "Error Code:"+errorCode+"  Error Msg:"+reason);
            }
        };
        QueryScopeTask queryScopeTask = new QueryScopeTask(operatorCode, bleSdkSecret, httpRequestListener);
        // init returns at once, and the outcome arrives later through the listener.
        new Thread(queryScopeTask).start();
    }


    /**
     * 判断是否有该操作权限
     */
    public boolean hasPermission(CommandPermissionEnum permission) {
        // Example: with the list [1, 3], a permission whose code is 3 returns true and one whose
        // code is 2 returns false.
        for (int p : permissionList){
            if (p == permission.getCode()) {
                return true;
            }
        }
        return false;
    }


}
