/*
 * Singleton that pushes tuning values to native code once per process. Each value comes from
 * matching the device's Build.MODEL against a table of model and value pairs; if no entry matches,
 * a built-in default is used. config loads the library before the native setters run. Any later
 * call returns at once.
 */
package com.welbera.audio;

import android.os.Build;

class Configuration
{
    private static Configuration instance;

    private Configuration() {}

    static Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    private boolean isConfigured = false;

    /**
     * Every AudioController constructor calls this; isConfigured makes every call after the first
     * do nothing.
     */
    void config() {
        if (isConfigured) {
            return;
        }

        AudioComm.LoadLibrary();
        AudioComm.SetCommFrequency(findByMap(FrequencyMap, 4));
        // Both the default 24576 and the table value 32767 fit in a short.
        AudioComm.SetCommAmplitude((short) findByMap(AmplitudeMap, 24576));
        AudioComm.SetPreRecordTime(findByMap(PreRecordMap, 0));
        AudioComm.SetEmptyLength(findByMap(EmptyMap, 400));
        AudioComm.SetRubbishLength(findByMap(RubbishMap, 250));

        isConfigured = true;
    }

    /**
     * Tables alternate a model substring and a decimal value. The match ignores case and the first
     * hit wins, so a model "XV889A" matches "V889" and gives 9. An empty table, such as
     * RubbishMap, always gives the default.
     */
    private int findByMap(String[] map, int defaultValue) {
        String type = Build.MODEL.toUpperCase();
        for (int i = 0; i < map.length; i += 2) {
            if (type.contains(map[i].toUpperCase())) {
                return Integer.parseInt(map[i + 1]);
            }
        }
        return defaultValue;
    }

    // 设备名称与对应频率
    private static String[] FrequencyMap = {
            "MI 2", "5",                        // 小米
            "V889", "9",
            "U817", "7",
            "T619", "7"
    };

    // 设备名称与对应发射音量
    private static String[] AmplitudeMap = {
            "TY6699", "32767",
    };

    // 设备名称与对应预录音时间
    private static String[] PreRecordMap = {
            "YK810", "1000",
    };

    // 设备名称与对应空录音时间
    private static String[] EmptyMap = {
            "ME811", "0",
    };

    // 设备名称与对应垃圾录音时间
    private static String[] RubbishMap = {

    };
}
