/*
 * Caches sprite images by type and id. addImage hands eight image types to their own ImageCache,
 * each with its own RMS store, and queues every other type in addRequests. run, executing on this
 * object's thread, drives those caches and drains the queue, so the default cache is filled
 * asynchronously. The default cache keeps 50 slots in most-recent-first order, with bytes for all
 * 50 in memory, decoded images for the first three and an RMS record per slot. getImage reads from
 * it and falls back to a bundled resource for NPC images.
 */
package pip;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import pip.image.PipImage;

public class SpriteImageCache
        extends Thread {

    //** 一级缓存大小
    private static final int L1_CACHE_SIZE = 3;
    //** 二级缓存大小
    private static final int L2_CACHE_SIZE = 50;
    //** 缓存键的高16位表示图片类型，低16位表示ID
    private static final int L3_CACHE_SIZE = 50;
    //**p类图片缓存大小
    private static final int P1_CACHE_SIZE = 20;
    private static final int P2_CACHE_SIZE = 30;
    //** 图片缓存数据库
    private static final String CACHE_DB = "image_cache";
    private static final String CACHE_DB_INDEX = "image_cache_index";
    //** s类图片数据库
    private static final String CACHE_S_DB = "s_image_cache";
    private static final String CACHE_S_DB_INDEX = "s_image_cache_index";
    //** p类图片数据库
    private static final String CACHE_P_DB = "p_image_cache";
    private static final String CACHE_P_DB_INDEX = "p_image_cache_index";
    //** 宠物图片数据库
    private static final String CACHE_PET_DB = "pet_image_cache";
    private static final String CACHE_PET_DB_INDEX = "pet_image_cache_index";
    //** 坐骑图片数据库
    private static final String CACHE_FLY_DB = "fly_image_cache";
    private static final String CACHE_FLY_DB_INDEX = "fly_image_cache_index";
    private static final String CACHE_FLYSEQ_DB = "fly_Seq_cache";
    private static final String CACHE_FLYSEQ_DB_INDEX = "fly_Seq_cache_index";
    private static final String CACHE_FLYSEQUENCE_DB = "fly_Sequence_cache";
    private static final String CACHE_FLYSEQUENCE_DB_INDEX = "fly_Sequence_cache_index";
    //** 飞仙图片数据库
    private static final String CACHE_FLYLIGHT_DB = "fly_light_cache";
    private static final String CACHE_FLYLIGHT_DB_INDEX = "fly_light_cache_index";
    //** 飞仙插图数据库
    private static final String CACHE_FLYLIGHT_FRAME_DB = "fly_light_frame_cache";
    private static final String CACHE_FLYLIGHT_FRAME_DB_INDEX = "fly_light_frame_cache_index";
    public static final int MILLIS_PRE_UPDATE = 60;
    private boolean inited = false;
    /**
     * Key of each default-cache slot, (type << 16) | id, where 0 marks an empty slot. Example:
     * type 3 with id 5 gives 196608 + 5 = 196613.
     */
    private int[] cacheImageID = new int[L2_CACHE_SIZE];
    /**
     * Only slots 0 to 2 keep a decoded image; cacheImageData holds bytes for all 50 slots.
     */
    private PipImage[] cacheImage = new PipImage[L1_CACHE_SIZE];
    private byte[][] cacheImageData = new byte[L2_CACHE_SIZE][];
    private int[] cacheImageRecordID = new int[L2_CACHE_SIZE];
    /**
     * Holds requests as {Integer type, Integer id, byte[] data, PipImage img}. addImage appends
     * and run removes from the front, one per pass, so requests are stored in order.
     */
    private Vector addRequests = new Vector();
    //**p类图片和动画缓存
    private ImageCache pImageCache = new ImageCache(CACHE_P_DB, CACHE_P_DB_INDEX, P1_CACHE_SIZE,
            P2_CACHE_SIZE);
    private ImageCache sImageCache = new ImageCache(CACHE_S_DB, CACHE_S_DB_INDEX, P1_CACHE_SIZE,
            P2_CACHE_SIZE);
    private ImageCache petImageCache = new ImageCache(CACHE_PET_DB, CACHE_PET_DB_INDEX, P1_CACHE_SIZE,
            P2_CACHE_SIZE);
    private ImageCache flyImageCache = new ImageCache(CACHE_FLY_DB, CACHE_FLY_DB_INDEX, P1_CACHE_SIZE,
            P2_CACHE_SIZE);
    //** 坐骑段动作RMS缓存管理
    private ImageCache flySeqCache = new ImageCache(CACHE_FLYSEQ_DB, CACHE_FLYSEQ_DB_INDEX, P1_CACHE_SIZE,
            P2_CACHE_SIZE);
    //** 坐骑动画Sequence缓存管理
    private ImageCache flySeqenceCache = new ImageCache(CACHE_FLYSEQUENCE_DB, CACHE_FLYSEQUENCE_DB_INDEX, P1_CACHE_SIZE,
            P2_CACHE_SIZE);
    //** 飞仙图片管理
    private ImageCache flyLightCache = new ImageCache(CACHE_FLYLIGHT_DB, CACHE_FLYLIGHT_DB_INDEX, P1_CACHE_SIZE,
            P2_CACHE_SIZE);
    //** 飞仙图片更换特效管理
    private ImageCache flyLightFrameCache = new ImageCache(CACHE_FLYLIGHT_FRAME_DB, CACHE_FLYLIGHT_FRAME_DB_INDEX, P1_CACHE_SIZE,
            P2_CACHE_SIZE);
    /**
     * Per-L1-slot flags set when a texture is registered. init sets index i, while addImageImpl
     * and getImageDefault set only index 0.
     */
    public boolean[] reged = new boolean[L1_CACHE_SIZE];
    /**
     * Turned off for this instance once a single RMS write in addImageImpl takes over 1500 ms.
     * Later images then stay in memory only.
     */
    private boolean allowSave = true;

    public SpriteImageCache() {
    }

    /**
     * Routes by type only. Default-type images are stored only when run dequeues them, so a
     * getImage right after addImage can miss.
     */
    public void addImage(int type, int id, byte[] data, PipImage img) {
        Object[] obj = new Object[]{new Integer(type), new Integer(id), data, img};
        if ((type == GameState.TYPE_CARTIMG) || (type == GameState.TYPE_PLAYER)) {
            pImageCache.addImage(obj);
        } else if (type == GameState.TYPE_SPLASH) {
            sImageCache.addImage(obj);
        } else if (type == GameState.TYPE_PET) {
            petImageCache.addImage(obj); // 保存到PET缓冲区
        } else if (type == GameState.TYPE_FLY) //9是坐骑数据，新建缓存表
        {
            flyImageCache.addImage(obj);
        } else if (type == GameState.TYPE_FLY_SEQ)//19 fly段动作图片
        {
            flySeqCache.addImage(obj);
        } else if (type == GameState.TYPE_FLY_LIGHT)//21 飞仙图片添加管理
        {
            flyLightCache.addImage(obj);
        } else if (type == GameState.TYPE_FLY_LIGHT_FRAME)//22 飞仙插图添加管理
        {
            flyLightFrameCache.addImage(obj);
        } else if (type == GameState.TYPE_FLY_SEQUENCE) {
            flySeqenceCache.addImage(obj);
        } else {
            addRequests.addElement(obj);
        }
    }

    /**
     * Ignores key 0 and any key already present, so a re-added image keeps its old bytes and
     * position.
     */
    private synchronized void addImageImpl(int type, int id, byte[] data,
            PipImage img) {
        init();
        int key = (type << 16) | id;
        if (key == 0) {
            return;
        }
        //检测是否已经添加
        for (int i = 0; i < L2_CACHE_SIZE; i++) {
            if (cacheImageID[i] == key) {
                return;
            }
        }

        int nid = -1;
        long startTime = System.currentTimeMillis();
        if (allowSave) {
            // When the last slot is in use, its RMS record is overwritten and reused for the new
            // image; otherwise a new record is appended.
            if (cacheImageID[L2_CACHE_SIZE - 1] != 0) {
                nid = ScriptCache.writeCacheSlot(CACHE_DB, L2_CACHE_SIZE,
                        cacheImageRecordID[L2_CACHE_SIZE - 1], data);
            } else {
                nid = ScriptCache.writeCacheSlot(CACHE_DB, L2_CACHE_SIZE, -1, data);
            }
        }

        if (System.currentTimeMillis() - startTime > 1500) {
            allowSave = false;
        }

        //如果已经存满，则不需要弹出，直接将尾部给覆盖掉即可
        for (int i = L2_CACHE_SIZE - 2; i >= 0; i--) {
            cacheImageID[i + 1] = cacheImageID[i];
            if (i < (L1_CACHE_SIZE - 1)) {
                cacheImage[i + 1] = cacheImage[i];
            }
            if (i < (L2_CACHE_SIZE - 1)) {
                cacheImageData[i + 1] = cacheImageData[i];
            }
            cacheImageRecordID[i + 1] = cacheImageRecordID[i];
        }

        cacheImageID[0] = key;
        cacheImage[0] = img;
        StaticUtils.registerTexture("cache", "otherImage" + key, img);
        reged[0] = true;

        cacheImageData[0] = data;
        cacheImageRecordID[0] = nid;

        // Index layout: per slot an int key then an int record id, 8 bytes each and 400 in all.
        // Slots without a record (id 0 or less) are written as two zeros, and init accepts only
        // this exact length.
        if (nid != -1) {
            byte[] indexData = new byte[8 * L2_CACHE_SIZE];
            int off = 0;
            for (int i = 0; i < L2_CACHE_SIZE; i++) {
                if (cacheImageRecordID[i] <= 0)
                {
                    StaticUtils.setInt(indexData, off, 0);
                    off += 4;
                    StaticUtils.setInt(indexData, off, 0);
                    off += 4;
                } else {
                    StaticUtils.setInt(indexData, off, cacheImageID[i]);
                    off += 4;
                    StaticUtils.setInt(indexData, off, cacheImageRecordID[i]);
                    off += 4;
                }
            }
            World.saveData(CACHE_DB_INDEX, indexData);
        }
    }

    /**
     * Resets only the default cache and deletes its two stores. The typed caches, reged, inited
     * and the addRequests queue are left as they are.
     */
    public synchronized void clearCache() {
        cacheImageID = new int[L2_CACHE_SIZE];
        cacheImage = new PipImage[L1_CACHE_SIZE];
        cacheImageData = new byte[L2_CACHE_SIZE][];
        cacheImageRecordID = new int[L2_CACHE_SIZE];
        try {
            RecordStore.deleteRecordStore(CACHE_DB_INDEX);
            RecordStore.deleteRecordStore(CACHE_DB);
        } catch (Exception e) {
        }
    }

    

    /**
     * 取坐骑模拟数据
     *
     * @param id
     *            坐骑id
     * @param type
     *            坐骑类型
     * @return
     */
    public synchronized byte[] getflySeqData(int type, int id) {
        return flySeqCache.getFlySeqData(type, id);
    }

    /**
     * 取飞仙插图包数据
     *
     * @param id
     *            飞仙ID
     * @param type
     *            飞仙类型
     * @return
     */
    public synchronized byte[] getflyLightData(int type, int id) {
        return flyLightFrameCache.getFlyLightData(type, id);
    }
    /**
     * 取动作模拟数据段
     *
     * @param id
     *            坐骑id
     * @param type
     *            坐骑类型
     * @return
     */
    public synchronized byte[] getflySequenceData(int type, int id) {
        return flySeqenceCache.getFlySequenceData(type, id);
    }
    
    /**
     * Five types are read from their typed caches and all others from the default cache. The bytes
     * held by the fly-sequence, fly-light-frame and fly-sequence-data caches are read through the
     * getfly...Data methods instead.
     */
    public synchronized PipImage getImage(int type, int id) {
        if ((type == GameState.TYPE_CARTIMG) || (type == GameState.TYPE_PLAYER)) {
            return pImageCache.getImage(type, id);
        } else if (type == GameState.TYPE_SPLASH) {
            return sImageCache.getImage(type, id); // 读取缓冲区
        } else if (type == GameState.TYPE_PET) {
            return petImageCache.getImage(type, id); // 读取PET缓冲区
        } else if (type == GameState.TYPE_FLY) //9是坐骑数据，新建缓存表
        {
            return flyImageCache.getImage(type, id); // 读取FLY缓冲区
        } else if (type == GameState.TYPE_FLY_LIGHT)//21 飞仙图像数据
        {
            return flyLightCache.getImage(type, id); // 读取飞仙缓冲区数据
        } else {
            return getImageDefault(type, id);
        }
    }

    /**
     * 从默认缓存中取图片，类型0找不到时从资源文件读取
     *
     * @param type
     *            缓冲区类型
     * @param id
     *            动作帧的id
     * @return 返回帧图片
     */
    private PipImage getImageDefault(int type, int id) {
        PipImage img = null;
        init();
        int key = (type << 16) | id;
        if (key == 0) {
            return null;
        }
        // A hit takes its bytes from cacheImageData, which keeps all 50 slots in memory.
        for (int i = 0; i < L2_CACHE_SIZE; i++) {
            if (cacheImageID[i] == key) {
                byte[] data = null;
                if (i < L2_CACHE_SIZE) {
                    data = cacheImageData[i];
                } else {
                    if (cacheImageRecordID[i] <= 0) // 没有添加
                    {
                        break;
                    }
                    data = ScriptCache.readCacheSlot(CACHE_DB,
                            cacheImageRecordID[i]);
                }
                if (data != null) {
                    // Slots 0 to 2 reuse their decoded image and register it as cacheImage<key>.
                    // Any other hit decodes the bytes again and registers otherImage<key>. A
                    // decode error returns null without reordering.
                    if (i < L1_CACHE_SIZE && cacheImage[i] != null) {
                        img = cacheImage[i];
                        StaticUtils.registerTexture("map","cacheImage" + key, img);
                    } else {
                        try {
                            img = new PipImage(new ByteArrayInputStream(data));
                            StaticUtils.registerTexture("map", "otherImage" + key, img);
                            reged[0] = true;
                        } catch (Exception e) {
                            return img;
                        }
                    }
                }

                // Promotes the hit to slot 0 by shifting slots 0..i-1 down by one. Its image,
                // possibly newly decoded, moves with it, and the image leaving slot 2 is dropped.
                // A hit with null bytes still moves, carrying a null image. The saved index is not
                // rewritten.
                if (i >= 0) {
                    int orid = cacheImageRecordID[i];
                    for (int j = i - 1; j >= 0; j--) {
                        cacheImageID[j + 1] = cacheImageID[j];
                        if (j < (L1_CACHE_SIZE - 1)) {
                            cacheImage[j + 1] = cacheImage[j];
                        }
                        if (j < (L2_CACHE_SIZE - 1)) {
                            cacheImageData[j + 1] = cacheImageData[j];
                        }
                        cacheImageRecordID[j + 1] = cacheImageRecordID[j];
                    }
                    cacheImageID[0] = key;
                    cacheImage[0] = img;
                    cacheImageData[0] = data;
                    cacheImageRecordID[0] = orid;
                }
                break;
            }
        }
        // An NPC image not in the cache is loaded from the bundled resource /n<id>.pip (id 12
        // gives /n12.pip) and passed to addImage. The stream only tests that the resource exists,
        // since PipImage opens the file by name.
        if ((img == null) && (type == GameState.TYPE_NPC)) {
            try {
                String fileName = "/n" + id + ".pip";
                InputStream is = this.getClass().getResourceAsStream(fileName);
                if (is != null) {
                    img = new PipImage(fileName);
                    is.close();
                }
                if (img != null) {
                    addImage(GameState.TYPE_NPC, id, img.getPipImgData(), img);
                }

            } catch (IOException e) {
                img = null;
            }
        }
        return img;
    }

    

    /**
     * Loads the index only when it is exactly 400 bytes; otherwise the cache starts empty. Bytes
     * are then read for the leading non-zero keys, stopping at the first empty slot.
     */
    private void init() {
        if (!inited) {
            byte[] data = World.getData(CACHE_DB_INDEX);
            if ((data != null) && (data.length == (8 * L2_CACHE_SIZE))) {
                int off = 0;
                for (int i = 0; i < L2_CACHE_SIZE; i++) {
                    cacheImageID[i] = StaticUtils.getInt(data, off);
                    off += 4;
                    cacheImageRecordID[i] = StaticUtils.getInt(data, off);
                    off += 4;
                }
            }
            for (int i = 0; i < L2_CACHE_SIZE; i++) {
                if (cacheImageID[i] == 0) {
                    break;
                }
                cacheImageData[i] = ScriptCache.readCacheSlot(CACHE_DB,
                        cacheImageRecordID[i]);
            }
            // The first three slots are decoded and registered under cacheImage<slot index>. A
            // decode failure leaves that image null and its flag false.
            for (int i = 0; i < L1_CACHE_SIZE; i++) {
                if (cacheImageID[i] == 0) {
                    break;
                }
                try {
                    cacheImage[i] = new PipImage(
                            new ByteArrayInputStream(cacheImageData[i]));
                    StaticUtils.registerTexture("map", "cacheImage" + i, cacheImage[i]);
                    reged[i] = true;
                } catch (Exception e) {
                }
            }
            inited = true;
        }
    }

    /**
     * Never returns. Each pass lets the eight typed caches run addImageImpl, then takes at most
     * one default request. After handling a request the loop restarts without sleeping; otherwise
     * it sleeps 100 ms. Every step catches its own exceptions, so one failure does not stop the
     * thread.
     */
    public void run() {
        while (true) {
            try {
                pImageCache.addImageImpl();
            } catch (Exception e) {
            }
            try {
                sImageCache.addImageImpl();
            } catch (Exception e) {
            }
            try {
                petImageCache.addImageImpl();
            } catch (Exception e) {
            }
            try {
                flyImageCache.addImageImpl();
            } catch (Exception e) {
            }
            try {
                flySeqCache.addImageImpl();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                flyLightCache.addImageImpl();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                flySeqenceCache.addImageImpl();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                flyLightFrameCache.addImageImpl();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Object[] req = null;
                // The queue is locked only for the check and removal, so addImage can append while
                // an image is being stored.
                synchronized (addRequests) {
                if(addRequests.size()>0)
                {
                    req = (Object[]) addRequests.elementAt(0);
                    addRequests.removeElementAt(0);
                }
                }
                if (req != null) {
                    if (req[3] == null) {
                        addImageImpl(((Integer) req[0]).intValue(), ((Integer) req[1]).intValue(), (byte[]) req[2], null);
                    } else {
                        addImageImpl(((Integer) req[0]).intValue(), ((Integer) req[1]).intValue(), (byte[]) req[2], (PipImage) req[3]);
                    }
                    // 处理完一个请求后不休眠，立即处理下一个
                    continue;
                }
            } catch (Exception e) {
            }
            try {
                sleep(100);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clears the reged flags and the decoded images of the default cache. After this, L1 hits
     * decode the cached bytes again. Only four of the typed caches are cleared.
     */
    public void clearReged() {
        pImageCache.clearRegsed();
        sImageCache.clearRegsed();
        petImageCache.clearRegsed();
        flyImageCache.clearRegsed();
        reged = new boolean[L1_CACHE_SIZE];
        cacheImage = new PipImage[L1_CACHE_SIZE];
    }
}
