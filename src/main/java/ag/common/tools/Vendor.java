/*
 * Identifies the hardware and firmware a device runs from several sources: Build fields, Android
 * system properties read through reflection, installed launcher packages and /proc/cpuinfo.
 * isWildRed() is evaluated once and cached. When it is true, getBrand, getModel, getDevice,
 * getName and the serial getters prefer values from system properties over Build. isHaier()
 * combines fixed model checks with the DeviceProp table and caches its answer, while the other is*
 * checks recompute on every call. Serial lookups fall back to the ANDROID_ID, which is read
 * through WinTools' context and cached.
 */
package ag.common.tools;

import ag.a24h.a24hApplication;

import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class Vendor {
    private static final String TAG = Vendor.class.getCanonicalName();

    /**
     * Describes one device to match. Each non-null field must equal the matching current value,
     * and a null field matches anything.
     */
    public static class DeviceProp {
        String name;
        String brand;
        String manufacturer;
        String model;
        String device;

        /**
         * The four-argument form leaves device null, so isDevice skips the device check for such
         * entries.
         */
        public DeviceProp(String name, String brand, String manufacturer, String model) {
            this.name = name;
            this.brand = brand;
            this.manufacturer = manufacturer;
            this.model = model;
        }

        public DeviceProp(String name, String brand, String manufacturer, String model, String device) {
            this.name = name;
            this.brand = brand;
            this.manufacturer = manufacturer;
            this.model = model;
            this.device = device;
        }

        /**
         * name is compared with Build.PRODUCT through getProductName, while brand, model and
         * device go through getters that prefer WildRed system properties. For example, the HEC
         * entries have a null manufacturer, so they match whatever manufacturer the device
         * reports.
         */
        public boolean isDevice() {
            if (name != null && !getProductName().equals(name)) return false;
            if (brand != null && !getBrand().equals(brand)) return false;
            if (manufacturer != null && !getManufactory().equals(manufacturer)) return false;
            if (device != null && !getDevice().equals(device)) return false;
            return model == null || getModel().equals(model);
        }
    }

    /**
     * isHaier scans this table in order, and the first entry whose isDevice() holds ends the scan.
     */
    protected static DeviceProp[] haierDevices = {
            new DeviceProp("hanyang", "Haier", "Haier", "haierATV"),
            new DeviceProp("nippori", "Haier", "Haier", "haierATVnippori"),

            new DeviceProp("hanyang4KCANDY", "CANDY", "Haier", "CANDY Android TV"),
            new DeviceProp("nippori2KCANDY", "CANDY", "Haier", "CANDY Android TV 2K"),

            new DeviceProp("hanyang4KHEC", "HEC", null, "HEC Android TV", "hanyang"),
            new DeviceProp("nippori2KHEC", "HEC", null, "HEC Android TV 2K", "nippori"),

            new DeviceProp("HaierATVT31FFM", "Haier", "Haier", "Haier Android TV FF Pro", "daan"),
            new DeviceProp("SW4H_FF_Haier", "Haier", "skyworth", "OLED TV S9", "SW4H_FF"),
            new DeviceProp("HaierATVT32DVB", "Haier", "Haier", "Haier Android TV DVB", "dupont"),
            new DeviceProp("HaierATVT56DVB", "Haier", "Haier", "Haier Android TV DVB2K", "broadway"),
            new DeviceProp("HaierATVT31FFM", "Haier", "Haier", "Haier Android TV FF Pro", "daan"),
            };

    /**
     * Both checks ignore case; a SONY brand whose model lacks BRAVIA gives false.
     */
    public static boolean isSony() {
        String model = Build.MODEL;
        if (Build.BRAND.toUpperCase().contains("SONY"))
            return model.toUpperCase().contains("BRAVIA");
        return false;
    }

    public static boolean isSelenga() {
        return Build.BRAND.toUpperCase().contains("SELENGA");
    }

    public static boolean isYandex() {
        String yandex = getSystemProperty("yndx.intercept.tv.key");
        Log.i(TAG, "yandex:" + yandex);
        // A null value, which getSystemProperty returns when reflection fails, counts as not
        // Yandex.
        return yandex != null && yandex.toLowerCase().contains("com.yandex.tv.home");
    }

    public static boolean AllWinner() {
        // This check is case-sensitive, unlike the upper-cased brand checks above.
        return Build.BRAND.contains("Allwinner");
    }

    public static boolean isIconBit() {
        try {
            String model = Build.MODEL;
            // The matches are case-sensitive substring tests. The first covers models containing
            // "IconBIT" with a capital I, and the rest cover the lowercase "iconBIT" forms.
            return model.contains("IconBIT") || model.contains("iconBIT XDS 300") ||
                    model.contains("iconBIT Movie Quatra") ||
                    model.contains("iconBIT Movie One") ||
                    model.contains("iconBIT Home") ||
                    model.contains("iconBIT_Movie_Prime") ||
                    model.contains("iconBIT Movie UNO");

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Cached result; null means isHaier() has not run yet.
     */
    private static Boolean isHaier=null;
    public static boolean isHaier() {
        try {
            if (isHaier!=null)
                return isHaier;
            // The result is stored as false before any check. If a later step throws, the catch
            // leaves the value reached so far cached, and later calls return it without
            // re-checking.
            isHaier=false;
            String board= Build.BOARD;
            String model= getModel();
            String device= getDevice();
            String name= getName();

            // Each CANDY case needs board, device, model and name all to match. Here name comes
            // from getName, not from Build.PRODUCT as in DeviceProp.
            if ("hanyang".equals(device)&&"CANDY Android TV".equals(model)&&"CANDY".equals(board)&&"hanyang4KCANDY".equals(name)){
                isHaier= true;
                return true;
            }else if ("nippori".equals(device)&&"CANDY Android TV 2K".equals(model)&&"CANDY".equals(board)&&"nippori2KCANDY".equals(name)) {
                isHaier= true;
                return true;
            }if (model.equals("Haier")||model.equals("haierATV")||model.equals("CANDY")||model.equals("haierATVhanyang")){
                isHaier= true;
            }
            for(DeviceProp prop: haierDevices){
                if (prop.isDevice()) {
                    isHaier = true;
                    break;
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }
        return isHaier;
    }

    public static boolean isVermax(){
        String model= Build.MODEL;
        return model.contains("Vermax");
    }

    /**
     * Returns 1, 2 or 3 by exact model name, or 0 when the model is not listed or Build.MODEL
     * cannot be read. The three lists do not overlap, so at most one assignment applies.
     */
    public static int isXiaomi() {
        try {
            String model = Build.MODEL;
            Log.i(TAG, "MI:" + model);

            int result = 0;


            if (model.equals("MiTV-AXSO0")) {
                result = 2;
            }

            if (model.equals("MiTV-MSSP0")) {
                result = 1;
            }

            if (model.equals("MiTV-MSSP1") ||
                    model.equals("MiTV-MOOQ0") ||
                    model.equals("MiTV-MOOQ1") ||
                    model.equals("MiTV-MOOQ2") ||
                    model.equals("MIBOX3") || model.equals("MIBOX4") || model.equals("MITV-AESP0")
            ) {
                result = 3;
            }

            return result;
        } catch (NoSuchFieldError e1){
            return 0;
        }

    }



    public static String getProductName() {
        return android.os.Build.PRODUCT;
    }
    public static String getManufactory() {
        return android.os.Build.MANUFACTURER;
    }


    /**
     * On WildRed devices a non-empty sys.wildred.brand overrides Build.BRAND.
     */
    public static String getBrand() {
        if (isWildRed()){
            String brand= getSystemProperty("sys.wildred.brand");
            if (brand!=null && !brand.isEmpty()){
                return brand;
            }
        }
        return android.os.Build.BRAND;
    }
    /**
     * Calls the hidden android.os.SystemProperties.get(String) through reflection. Any failure is
     * printed and yields null, so callers check for both null and empty.
     */
    public static String getSystemProperty(String property) {
        String x= null;
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");

            Method method = SystemProperties.getMethod("get", String.class);

            x= (String)method.invoke(null,property);

        } catch (Exception e){
            e.printStackTrace();
        }
        return x;
    }

    /**
     * AllWinner is checked first. There the result is true unless ro.product.platform.ac3 reads
     * exactly "1", and null also gives true. Vermax models always give true, and any other device
     * gives false.
     */
    public static boolean fixAC3(){
        if (AllWinner()){
            String key = "ro.product.platform.ac3";
            String x = getSystemProperty(key);
            Log.i(TAG,key+":"+x);
            return x == null || !x.equals("1");
        }
        if (isVermax()){
            return true;
        }
        return false;
    }

    /**
     * A non-empty WildRed hardware id wins. Otherwise, or if reading it throws a RuntimeException,
     * the ANDROID_ID from getAndroidSerial is returned.
     */
    public static String getSerials(){
        try {
            if (isWildRed()){
                String serial= getSystemProperty("sys.wildred.hw_id");
                if (serial!=null && !serial.isEmpty()){
                    return serial;
                }
            }
        }catch (RuntimeException e){
            e.printStackTrace();
        }
        return getAndroidSerial();
    }
    public static String getModel() {
        if (isWildRed()){
            String model= getSystemProperty("sys.wildred.model");
            if (model!=null && !model.isEmpty()){
                return model;
            }
        }

        return android.os.Build.MODEL;
    }

    /**
     * Off WildRed this falls back to Build.DEVICE, so DeviceProp.device entries are compared with
     * the device. getName falls back to Build.MODEL.
     */
    public static String getDevice() {
        if (isWildRed()){
            String device= getSystemProperty("ro.product.device");
            if (device!=null && !device.isEmpty()){
                return device;
            }
        }
        return Build.DEVICE;
    }

    public static String getName() {
        // On WildRed devices this reads ro.product.name, whereas DeviceProp.isDevice compares its
        // name field with Build.PRODUCT via getProductName.
        if (isWildRed()){
            String name= getSystemProperty("ro.product.name");
            if (name!=null && !name.isEmpty()){
                return name;
            }
        }
        return Build.MODEL;
    }
    /**
     * Starts from the ANDROID_ID and lets a non-empty WildRed hardware id replace it. On Vermax
     * models it then returns persist.sys.sen5.serialno as read, which takes precedence over both
     * earlier values even when null or empty.
     */
    public static String getVendorSerial(){
        String x= getAndroidSerial();
        try {
            if (isWildRed()){
                String serial= getSystemProperty("sys.wildred.hw_id");
                if (serial!=null && !serial.isEmpty()){
                    x= serial;
                }
            }
        }catch (RuntimeException e){
            e.printStackTrace();
        }
        if (isVermax()){
            String key = "persist.sys.sen5.serialno";
            String vermaxSerial = getSystemProperty(key);
            Log.i(TAG,"Vermax:"+vermaxSerial+" device_serials:"+x);
            x = vermaxSerial;
            return x;
        }

        return x;
    }

    /**
     * The ANDROID_ID is read once and kept here. A null result is not cached, so the next call
     * queries again.
     */
    private static String deviceSerials=null;
    public static String getAndroidSerial() {

        try {
            // Needs WinTools.setContext to have run first. With a null context the call throws
            // NullPointerException, which the catch below does not cover.
            if (deviceSerials==null){
                deviceSerials=Settings.Secure.getString(WinTools.getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            return deviceSerials;
        }catch (NoSuchFieldError | java.lang.NoClassDefFoundError e){
            e.printStackTrace();
        }

        // Reached only on the two linkage errors; this literal text is returned and is not cached.
        return "NoSuchFieldError";
    }

    /**
     * Cached detection result; null until isWildRed() first runs.
     */
    protected static Boolean isWildRedVal=null;

    public static boolean isWildRed() {

        // The checks run in order and stop at the first hit: a non-empty sys.wildred.version, then
        // a non-empty sys.wildred.brand, then whether either launcher package is installed. On a
        // linkage error the result is cached as false.
        if (isWildRedVal == null) {
            try{
                String version = getSystemProperty("sys.wildred.version");
                isWildRedVal = version != null && !version.isEmpty();

                if (!isWildRedVal) {
                    String brand = getSystemProperty("sys.wildred.brand");
                    isWildRedVal = brand != null && !brand.isEmpty();
                }

                if (!isWildRedVal) {
                    isWildRedVal = isPackageInstalled("com.asd.launcher");
                }
                if (!isWildRedVal) {
                    isWildRedVal = isPackageInstalled("com.family.atlas.launcher");
                }
            }catch (NoSuchMethodError | NoSuchFieldError e){
                e.printStackTrace();
                isWildRedVal=false;
            }
        }
        return isWildRedVal;
    }

    /**
     * Uses the application instance from a24hApplication rather than WinTools' context.
     * NameNotFoundException means the package is not installed.
     */
    private static boolean isPackageInstalled(String packageName) {
        try {
            a24hApplication.getSelf().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isHiBox(){

        String value=getSystemProperty("ro.product.hibox.retail");
        Log.d(TAG,"hiBox:"+value);

        // Only the exact value "1" counts, and "1".equals also returns false for null.
        return value!=null&&!value.isEmpty()&&"1".equals(value);
    }

    /**
     * Scans /proc/cpuinfo line by line until "Hardware" and "Amlogic" have both appeared in the
     * text read so far. Lines are appended without separators, so the two words need not share a
     * line. A line such as "Hardware : Amlogic" returns true at once.
     */
    public static boolean isAmlogic(){
        try {
            File file=new File("/proc/cpuinfo");
            if (!file.exists()||!file.canRead()){
                return false;
            }
            FileInputStream is = new FileInputStream("/proc/cpuinfo");
            InputStreamReader ir = new InputStreamReader(is);
            BufferedReader input = new BufferedReader(ir);

            StringBuilder out= new StringBuilder();

            try {
                String aLine;
                while ((aLine = input.readLine()) != null) {
                    out.append(aLine);
                    if (out.indexOf("Hardware")!=-1&&
                            out.indexOf("Amlogic")!=-1){
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }

                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

}
