/*
 * Chooses the app's display locale from the language codes in app resources, each in
 * language_country form, and applies it to the app and system resources. initSetLanguage must run
 * first: it loads the codes, reads the saved choice through VParams, and falls back to the system
 * locale or to the code at DFT_INDEX. setLanguage applies and saves a list index, where index 0
 * means follow the system. updateAppLocale reapplies curLocale when the resource configuration has
 * drifted.
 */
package com.fenterix.beauty.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.fenterix.beauty.R;
import com.fenterix.beauty.utils.CommonUtil;
import com.dalterex.libs.comnutils.utils.StringUtils;

import java.util.Locale;

/**
 * 設置語系
 */
public class LanguageMgr {
    /**
     * 默认语言索引
     */
    public final static int DFT_INDEX = 3;
    /**
     * 跟随系统语言
     */
    public final static int SYSTEM_INDEX = 0;
    public String[] itemLanguageNames;
    public String[] itemlanguageCodes;
    public int languageIndex = -1;
    public Locale systemLocale;
    public Locale curLocale;
    private Context mContext;
    public LanguageMgr(Context context){
        mContext = context;
    }
    /**
     * 初始化语言列表：没有语言代码时先加载代码，否则生成语言名列表
     */
    private void initLanguageList(){
        // The first call only loads the codes and builds names on the next call, which setCurLocal
        // makes, so by the end of initSetLanguage both arrays exist with equal length.
        if (itemlanguageCodes == null || itemlanguageCodes.length == 0){
            itemlanguageCodes = mContext.getResources().getStringArray(R.array.app_language_codes);
        } else {
            // 取出语言名
            String[] names = mContext.getResources().getStringArray(R.array.app_language_names);
            itemLanguageNames = new String[itemlanguageCodes.length];
            for (int i = 0; i< itemlanguageCodes.length; i++){
                String code = itemlanguageCodes[i];
                if (i < names.length){
                    itemLanguageNames[i] = names[i];
                }else {
                    // app没有这个名字，就自己生成一下
                    String sub = code.substring(0,2); // 取，例zh_CN 的zh
                    // A name missing from the resource array is generated from the code's first
                    // two letters, shown in that language itself, with its first letter
                    // uppercased.
                    Locale mLocale = new Locale(sub);
                    itemLanguageNames[i] = CommonUtil.firstCharUpper(mLocale.getDisplayName(mLocale));
                }
            }
        }
    }

    /**
     * 初始当前语言
     */
    public void initSetLanguage(){
        initLanguageList(); // 初始化语言列表
        // Captured before setCurLocal changes the JVM default, after which Locale.getDefault
        // returns the app language rather than the phone's.
        systemLocale = Locale.getDefault();
        Locale appLocale = null;
        // 取出app 设置的显示语言
        String mLanguage = VParams.getParam(VParams.APP_LANGUAGE, "");
        // An empty value or "system" in any case counts as unset; any other value must contain an
        // underscore, because its second part is read as the country.
        if (!StringUtils.isEmpty(mLanguage) && !mLanguage.equalsIgnoreCase("system")){
            String[] langCode = mLanguage.split("_");
            appLocale = new Locale(langCode[0], langCode[1]);
            int appLangIndex = indexOfSupportedLanguage(appLocale);
            if (appLangIndex >= 0){
                // app支持该语言， 直接设置
                languageIndex = appLangIndex;
            }else{
                // 如果不支持该语言 ，按未设置处理
                appLocale = null;
            }
        }
        // Reached both when nothing was saved and when the saved language is no longer listed;
        // languageIndex is then 0 even if the locale comes from the default entry.
        if (appLocale == null){
            // 说明app没有设置过语言
            languageIndex = SYSTEM_INDEX;
            // 检测手机语言在app是否有支持，
            if (indexOfSupportedLanguage(systemLocale) >= 0){
                appLocale =  systemLocale;
            }else{
                // 不支持系统语言，用默认语言
                String dftLanguage[] = itemlanguageCodes[DFT_INDEX].split("_");
                appLocale = new Locale(dftLanguage[0], dftLanguage[1]);
            }
        }
        setCurLocal(appLocale);
    }

    public void setLanguage(int index){
        // An out-of-range index is ignored and changes nothing.
        if (index < 0 || index >= itemlanguageCodes.length){
            return;
        }
        languageIndex = index;
        // 根据index 对应的值，设置语言
        Locale appLocale = null;
        if (index == SYSTEM_INDEX){
            // 检测手机语言在app是否有支持，
            if (indexOfSupportedLanguage(systemLocale) >= 0){
                appLocale =  systemLocale;
            }else{
                // 不支持系统语言，用默认语言
                String dftLanguage[] = itemlanguageCodes[DFT_INDEX].split("_");
                appLocale = new Locale(dftLanguage[0], dftLanguage[1]);
            }
        }else{
            String language[] = itemlanguageCodes[index].split("_");
            appLocale = new Locale(language[0], language[1]);
        }
        curLocale = appLocale;
        // 保存所选语言
        VParams.setParam(VParams.APP_LANGUAGE, itemlanguageCodes[index]);
        setCurLocal(appLocale);
    }

    /**
     * 检测该语言是否有被app支持
     * @param locale
     * @return 返回语言索引，以检测系统语言是否支持, 如果不在不支持则返回-1
     */
    private int indexOfSupportedLanguage(Locale locale){
        if (locale == null)
            return -1;
        // An exact language_country match wins; otherwise the first code with the same language,
        // ignoring case, is returned. For example, with zh_CN at index 2 and no zh_TW entry, a
        // zh_TW locale returns 2.
        String countryLang= locale.getLanguage() + "_" + locale.getCountry();
        for (int i = 0; i<itemlanguageCodes.length; i++){
            if (itemlanguageCodes[i].equals(countryLang)){
                return i;
            }
        }
        // 如果都不相同，就找出第一个满足的区域的
        for (int i = 0; i<itemlanguageCodes.length; i++){
            // 排除地区
            String localLang = itemlanguageCodes[i].split("_")[0];
            if (locale.getLanguage().equalsIgnoreCase(localLang)){
                return i;
            }
        }
        return -1;
    }

    public void setCurLocal(Locale locale){
        Resources resources=mContext.getResources();
        Configuration config=resources.getConfiguration();
        config.locale=locale;
        resources.updateConfiguration(config,null);
        Locale.setDefault(config.locale);
        Resources.getSystem().updateConfiguration(config, null);
        // curLocale is the value updateAppLocale later compares against and restores; the list
        // rebuild below reloads the names under the new configuration.
        curLocale = locale;
        // 要重新更新一下本地
        initLanguageList();
    }

    /**
     * 如果app配置有变化，就更新当前语言
     */
    public void updateAppLocale(){
        Resources resources = mContext.getResources();
        Configuration sysConfig = resources.getConfiguration();
        // 获取当前配置的语言
        String configLanguage = sysConfig.locale.getLanguage();
        String  country = sysConfig.locale.getCountry();
        // Reapplies only when language or country differs, for example when the configuration says
        // zh_CN while curLocale is en_US; does nothing before any locale is set.
        if (curLocale != null && (!curLocale.getLanguage().equals(configLanguage)
                || !curLocale.getCountry().equals(country))){
            // 设置本地的语言
            setCurLocal(curLocale);
        }
    }
}
