/*
 * Integer device-type codes with static predicates: isGSensor holds for EARMIRROR and
 * TEETH_CLEAN_MIRROR, isXiHeiTou only for NO_GSENSOR, isSex only for SEX. Any other value, UNKNOW
 * included, fails all three.
 */
package com.fenterix.beauty.lib;

public class DevType {
    public static final int UNKNOW = 0;
    public static final int EARMIRROR = 0x55;                   // 宠物耳镜
    public static final int NO_GSENSOR = 0x10;                   // 洗黑头
    public static final int TEETH_CLEAN_MIRROR = 0x57;   // 镜子牙刷一体机

    public static final int SEX = 0x56;                     // 女闪护
    public static final int TYPE_MAX = 255;

    /**
     * 是否是G-Sensor 机型
     */
    public static boolean isGSensor(int devType){
        return devType == EARMIRROR || devType == TEETH_CLEAN_MIRROR;
    }
    /**
     * 是否是有立即祛黑按钮的机型，类型都是洗黑头的机型
     */
    public static boolean isXiHeiTou(int devType){
         return devType == NO_GSENSOR;
    }

    public static boolean isSex(int type){
        return type == SEX;
    }
}
