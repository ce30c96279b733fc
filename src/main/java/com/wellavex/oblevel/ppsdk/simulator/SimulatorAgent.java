/*
 * Looks for signs of an emulator or a non-ARM device. One route uses caller-supplied lists of
 * package names, file paths and launcher package keywords; the other reads /proc/cpuinfo and Build
 * fields. isSimulator runs three checks in order and returns at the first that hits. The result is
 * tagged PKG_NAMES, PATHS or APPS, with each hit appended after the separator; the empty string
 * means no hit or an exception. checkIsNotRealPhone calls getCpuVendorInfo, which tries
 * parseCpuInfoForVendor and falls back to Build.SUPPORTED_ABIS and Build.HARDWARE. The class keeps
 * no mutable state.
 */
package com.wellavex.oblevel.ppsdk.simulator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import com.wellavex.oblevel.ppsdk.app.AppDelegate;
import com.wellavex.oblevel.ppsdk.logging.LogAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class SimulatorAgent {
    private static final String Tag = "SimulatorAgent";
    private static final String CPU_INFO_PATH = "/proc/cpuinfo";
    /**
     * 依次检测模拟器特征：
     * 1.根据包名查找特定包，未命中时检测指定路径是否存在
     * 2.检测模拟器文件路径是否存在
     * 3.在桌面应用中查找包名包含指定关键字的应用
     *
     * @param splitString     分隔符，如果未设置则以 & 为标准
     * @param filterPackNames 以分隔符分割的包名列表
     * @param filterPaths     以分隔符分割的文件路径列表
     * @param fallbackPaths   以分隔符分割的文件路径列表，包名未命中时检测
     * @param filterAppNames  以分隔符分割的应用包名关键字
     * @return 命中时返回 PKG_NAMES / PATHS / APPS 前缀加上命中项，否则返回空串
     */
    public static String isSimulator(String splitString, String filterPackNames, String filterPaths, String fallbackPaths, String filterAppNames) {
        Activity currentActivity = getCurrentActivity();
        // Only null gets the default; an empty separator is passed on to split as is.
        if (splitString == null) {
            splitString = "&";
        }
        //过滤包名
        String[] filterPackNameArr = {};
        if (filterPackNames != null && filterPackNames.length() > 0) {
            // String.split treats the separator as a regular expression, so "&" splits literally
            // while a separator like "|" or "." would not. Example: "a&b" with "&" gives ["a",
            // "b"].
            filterPackNameArr = filterPackNames.split(splitString);
        }
        //过滤文件路径
        String[] filterPathArr = {};
        if (filterPaths != null && filterPaths.length() > 0) {
            filterPathArr = filterPaths.split(splitString);
        }
        //包名未命中时检测的文件路径
        String[] fallbackPathArr = {};
        if (fallbackPaths != null && fallbackPaths.length() > 0) {
            fallbackPathArr = fallbackPaths.split(splitString);
        }
        //过滤app
        String[] filterAppNamesArr = {};
        if (filterAppNames != null && filterAppNames.length() > 0) {
            filterAppNamesArr = filterAppNames.split(splitString);
        }

        try {
            //第一步：根据包名过滤
            List<String> matches = getInstalledSimulatorPackages(currentActivity, filterPackNameArr, fallbackPathArr);

            if (matches.size() > 0) {
                String sb = "PKG_NAMES";
                for (int cc = 0; cc < matches.size(); cc++) {
                    // Example: separator "&" and hits "a" and "b" give "PKG_NAMES&a&b".
                    sb += (splitString + matches.get(cc));
                }
                return sb;
            }

            //第二步：查询模拟器文件夹是否存在
            for (int cc = 0; cc < filterPathArr.length; cc++) {
                File file = new File(filterPathArr[cc]);
                boolean isFileExist = file.exists();
                if (isFileExist) {
                    matches.add(filterPathArr[cc]);
                }
            }

            if (matches.size() > 0) {
                String sb = "PATHS";
                for (int cc = 0; cc < matches.size(); cc++) {
                    sb += (splitString + matches.get(cc));
                }
                return sb;
            }


            //第 3 步 获取安装的包名
            List apps = loadApps(currentActivity,filterAppNamesArr);
            int size = apps.size();
            if (size > 0) {
                String sb = "APPS";
                for (int nn = 0; nn < size; nn++) {
                    sb += (splitString + apps.get(nn));
                }
                return sb;
            }

            return "";
        } catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A package counts as installed when getPackageInfo does not throw NameNotFoundException.
     * Fallback paths are checked only when no package name matched. Any other exception is
     * printed, and the hits gathered so far are returned.
     */
    private static List getInstalledSimulatorPackages(Context context, String[] filterPackNameArr, String[] fallbackPathArr){
        ArrayList list = new ArrayList();
        try{
            for (int i = 0; i < filterPackNameArr.length; i++) {
                try {
                    context.getPackageManager().getPackageInfo(filterPackNameArr[i], PackageManager.GET_ACTIVITIES);
                    list.add(filterPackNameArr[i]);
                } catch (PackageManager.NameNotFoundException ne){

                }

            }

            if(list.size() == 0) {
                for (int i = 0; i < fallbackPathArr.length; i++) {
                    File file = new File(fallbackPathArr[i]);
                    boolean isFileExist = file.exists();
                    if (isFileExist) {
                        list.add(fallbackPathArr[i]);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Collects the package name of each launcher activity that contains any keyword. A package is
     * added once per matching keyword and once per launcher activity, so the list can hold
     * duplicates. An empty keyword array returns an empty list without querying the package
     * manager.
     */
    public static List loadApps(Context context,String[] filterAppNamesArr) {
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        List list = new ArrayList();
        if(filterAppNamesArr.length == 0){
            return list;
        }
        List<ResolveInfo> packs = context.getPackageManager().queryIntentActivities(i, 0);
        for (int j = 0; j < packs.size(); j++) {
            ResolveInfo p = packs.get(j);
            String packgename = p.activityInfo.packageName;

            p.activityInfo.loadLabel(context.getPackageManager());
            // Skips entries without a package name, since contains would fail on null.
            if (TextUtils.isEmpty(packgename)) {
                continue;
            }
            for (int k = 0; k < filterAppNamesArr.length; k++) {
                if (packgename.contains(filterAppNamesArr[k])){
                    list.add(packgename);
                }
            }


        }
        return list;
    }

    /**
     * Returns the trimmed text after the first colon of the first line starting with "model name"
     * or "Hardware". It returns the empty string when no such line exists or reading fails.
     * Example: "Hardware\t: X" gives "X".
     */
    public static String readFullCpuInfo() {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(CPU_INFO_PATH))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("model name") || line.startsWith("Hardware")) {
                    builder.append(line.split(":")[1].trim());
                    break;
                }
            }
        } catch (IOException e) {
            LogAgent.d(Tag, "Error reading CPU info: " + e.getMessage());
            return "";
        }
        return builder.toString();
    }

    /**
     * Unlike readFullCpuInfo, this keeps scanning past matching lines that name neither vendor.
     * Matching is case-insensitive through lower-casing. It returns "Unknown" when nothing matches
     * or reading fails.
     */
    public static String parseCpuInfoForVendor() {
        try (BufferedReader br = new BufferedReader(new FileReader(CPU_INFO_PATH))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("model name") || line.startsWith("Hardware")) {
                    String cpuModel = line.split(":")[1].trim().toLowerCase();
                    if (cpuModel.contains("intel")) {
                        return "Intel";
                    } else if (cpuModel.contains("amd")) {
                        return "AMD";
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "Unknown";
    }

    /**
     * When cpuinfo is inconclusive, the primary ABI decides. An x86 ABI yields "Intel" or "AMD"
     * from Build.HARDWARE, otherwise "Intel_x86"; any other ABI yields "ARM". Example: ABI
     * "x86_64" with a HARDWARE value naming neither vendor gives "Intel_x86".
     */
    public static String getCpuVendorInfo() {
        String vendor =parseCpuInfoForVendor();
        LogAgent.d(Tag, "vendor : " + vendor);
        if (!vendor.equals("Unknown")){
            return vendor;
        } else {
            if (Build.SUPPORTED_ABIS[0].contains("x86")) {
                if (Build.HARDWARE.toLowerCase().contains("intel")) {
                    return "Intel";
                } else if (Build.HARDWARE.toLowerCase().contains("amd")) {
                    return "AMD";
                } else {
                    return "Intel_x86";
                }
            } else {
                return "ARM";
            }
        }
    }

    /**
     * True for "Intel", "AMD" and "Intel_x86" (which contains "Intel"); false for "ARM".
     */
    public static boolean checkIsNotRealPhone() {
        String cpuInfo = getCpuVendorInfo();
        LogAgent.d(Tag, "cpuInfo :: " + cpuInfo);
        return cpuInfo.contains("Intel") || cpuInfo.contains("AMD");
    }

    /**
     * Unlike the other agents, this one always takes the Activity from AppDelegate and has no
     * override.
     */
    private static Activity getCurrentActivity() {
        return AppDelegate.getCurrentActivity();
    }
}
