/*
 * Holds the user-facing messages in six languages and the negative status codes used to look them
 * up. A static initializer fills six language tables, and getText turns a code into a slot index
 * by its absolute value. When no language is given, the simplified-Chinese table is used. getText
 * returns null for an unknown tag, for a slot past the table's end, or for a slot that has no
 * text.
 */
package com.elneren.wemaxerp;

import java.util.HashMap;
import java.util.Map;

public class ConstRes {
    /**
     * The codes are negative, and their absolute value is the table slot, so CANCEL reads slot 2
     * and NEED_CAMERA_AND_STORAGE_PERMISSION reads slot 6.
     */
    public static final int CANCEL=-2;
    public static final int EXIT=-3;
    public static final int ASK_EXIT=-4;
    public static final int DOWNLOADING=-5;
    public static final int NEED_CAMERA_AND_STORAGE_PERMISSION=-6;
    public static final int MAXSIZE=30_000;

    /**
     * Filled once by the static block below and only read after that.
     */
    private static Map<String, String[]> lang =new HashMap<>();
    /**
     * For example, getText("vi", ASK_EXIT) turns rec into 4 and returns viMsg[4]. Because of
     * Math.abs, a positive 4 gives the same text as -4. A tag outside the six keys, such as "en",
     * returns null rather than falling back.
     */
    public static String getText(String selLang, int rec){
        if(selLang==null) selLang="zh-cn";
        String[]  m=lang.get(selLang);
        rec=Math.abs(rec);
        // The length check catches slots 200 and above; an unfilled slot below 200 still returns
        // null.
        if(m==null || m.length<=rec) return null;
        return m[rec];
    }

    static {
        // Each array has 200 slots, but only slots 2 through 6 get text here.
        String[] enMsg=new String[200];
        String[] zhMsg=new String[200];
        String[] tMsg=new String[200];
        String[] viMsg=new String[200];
        String[] thMsg=new String[200];
        String[] idMsg=new String[200];
        // Keys are looked up by exact string equality, so tags are case-sensitive.
        lang.put("en-us",enMsg);
        lang.put("zh-cn",zhMsg);
        lang.put("zh-tw",tMsg);
        lang.put("vi",viMsg);
        lang.put("th",thMsg);
        lang.put("id",idMsg);

        // Message keys are negative; getText looks them up by absolute value
        //简体中文
        zhMsg[-ConstRes.CANCEL]="取消";
        zhMsg[-ConstRes.EXIT]="退出";
        zhMsg[-ConstRes.ASK_EXIT]="要退出程序吗？";
        zhMsg[-ConstRes.DOWNLOADING]="正在下载";
        zhMsg[-ConstRes.NEED_CAMERA_AND_STORAGE_PERMISSION]="需要存储和相机权限才能上传文件";

        //English
        enMsg[-ConstRes.CANCEL]="Cancel";
        enMsg[-ConstRes.EXIT]="Exit";
        enMsg[-ConstRes.ASK_EXIT]="Are you sure to exit?";
        enMsg[-ConstRes.DOWNLOADING]="Downloading";
        enMsg[-ConstRes.NEED_CAMERA_AND_STORAGE_PERMISSION]="Storage and camera permissions are required to upload files.";

        //繁體中文
        tMsg[-ConstRes.CANCEL]="取消";
        tMsg[-ConstRes.EXIT]="退出";
        tMsg[-ConstRes.ASK_EXIT]="要退出程序嗎？";
        tMsg[-ConstRes.DOWNLOADING]="正在下載";
        tMsg[-ConstRes.NEED_CAMERA_AND_STORAGE_PERMISSION]="需要儲存和相機權限才能上傳檔案";

        //越南语
        viMsg[-ConstRes.CANCEL]="Huỷ";
        viMsg[-ConstRes.EXIT]="Ra";
        viMsg[-ConstRes.ASK_EXIT]="Bạn có chắc chắn muốn thoát không?";
        viMsg[-ConstRes.DOWNLOADING]="Đang tải xuống";
        viMsg[-ConstRes.NEED_CAMERA_AND_STORAGE_PERMISSION]="Cần có quyền lưu trữ và quyền sử dụng máy ảnh để tải tệp lên.";

        //泰语
        thMsg[-ConstRes.CANCEL]="ยกเลิก";
        thMsg[-ConstRes.EXIT]="ทางออก";
        thMsg[-ConstRes.ASK_EXIT]="คุณแน่ใจว่าต้องการออกใช่ไหม?";
        thMsg[-ConstRes.DOWNLOADING]="กำลังดาวน์โหลด";
        thMsg[-ConstRes.NEED_CAMERA_AND_STORAGE_PERMISSION]="ต้องได้รับอนุญาตในการจัดเก็บและกล้องจึงจะอัพโหลดไฟล์ได้";

        //印尼语
        idMsg[-ConstRes.CANCEL]="Batal";
        idMsg[-ConstRes.EXIT]="Keluar";
        idMsg[-ConstRes.ASK_EXIT]="Apakah Anda yakin ingin keluar?";
        idMsg[-ConstRes.DOWNLOADING]="Mengunduh";
        idMsg[-ConstRes.NEED_CAMERA_AND_STORAGE_PERMISSION]="Izin penyimpanan dan kamera diperlukan untuk mengunggah file.";

    }
}
