/*
 * Caches script bytes by name in three tiers: a two-entry in-memory list for negative-version
 * scripts, six slots whose bytes stay in memory, and twelve named slots in all whose bytes live in
 * an RMS record store. The four slot arrays run in parallel in most-recent-first order. getScript
 * moves a hit to slot 0, and addScript inserts a new name at slot 0, shifting older slots down.
 * getScript, addScript and checkScriptVersion call init first, which loads the saved index and the
 * first six slots' bytes once. The index (name, version and record id per slot) is written back
 * only when addScript saves a new name to RMS.
 */
package pip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 *
 *使用两级缓存机制，最近连续访问的L1_SIZE个脚本内容可以缓存在内存中。
 *速度较快，其它脚本在需要使用的时候从RMS中读取。
 *RMS读写脚本。上次保存的index也直接从RMS中获得
 *
 */
public class ScriptCache extends Thread {

    //** 一级缓存大小
    private static final int L1_CACHE_SIZE = 6;
    //** 二级所有缓存脚本ID
    private static final int L2_CACHE_SIZE = 12;
    //** 脚本缓存数据库
    private static final String CACHE_DB = "taskui_cache";
    private static final String CACHE_DB_INDEX = "taskui_cache_index";
    /**
     * Set once init has run. clearCache leaves it true, so the emptied arrays are not reloaded
     * afterwards.
     */
    private static boolean inited = false;
    //** 缓存脚本按最近使用顺序排列。
    //** 第0个脚本是最近使用的
    private static String[] cacheScriptID = new String[L2_CACHE_SIZE];
    private static int[] cacheScriptVersion = new int[L2_CACHE_SIZE];
    /**
     * Only slots 0 to 5 keep bytes here; slots 6 to 11 have their bytes only in their RMS record.
     */
    private static byte[][] cacheScriptData = new byte[L1_CACHE_SIZE][];
    /**
     * RMS record id of each slot's bytes. A value of 0 or less means no record, and such slots are
     * saved as blank entries in the index.
     */
    private static int[] cacheScriptRecordID = new int[L2_CACHE_SIZE];
    /**
     * Cleared for the rest of the run once a new-script write in addScript takes over 1500 ms.
     * After that, new scripts get record id -1, stay in memory only, and the index is no longer
     * rewritten.
     */
    private static boolean allowSave = true;

    //** 最近访问的两个临时脚本，
    //** 清除缓存的时候不清除
    private static String[] tempScriptID = new String[2];
    /**
     * Index 0 is the most recent. A negative-version add pushes the entry at 0 to 1 and drops the
     * one that was at 1.
     */
    private static byte[][] tempScriptData = new byte[2][];

    /**
     * Reads the index as twelve entries of UTF name, int version and int record id, the same
     * layout addScript writes; an empty name becomes null. A read error ends the loop and keeps
     * the slots already filled.
     */
    private static void init() {
        if (!inited) {
            byte[] data = World.getData(CACHE_DB_INDEX);
            if (data != null) {
                try {
                    DataInputStream dis = new DataInputStream(
                            new ByteArrayInputStream(data));
                    for (int i = 0; i < L2_CACHE_SIZE; i++) {
                        cacheScriptID[i] = dis.readUTF();
                        if (cacheScriptID[i].length() == 0) {
                            cacheScriptID[i] = null;
                        }
                        cacheScriptVersion[i] = dis.readInt();
                        cacheScriptRecordID[i] = dis.readInt();
                    }
                } catch (Exception e) {
                }
            }
            // Skips empty ids: a slot saved without a record is written as empty, leaving a hole.
            for (int i = 0; i < L1_CACHE_SIZE; i++) {
                if (cacheScriptID[i] == null) {
                    continue;
                }
                // A failed read leaves null here, and getScript then returns null for that name.
                cacheScriptData[i] = readCacheSlot(CACHE_DB, cacheScriptRecordID[i]);
            }
            inited = true;
        }
    }

    /**
     * Replaces all four slot arrays and deletes both stores, but keeps the two temporary scripts
     * and allowSave. Both deletes share one catch, so a failure on the index store also skips
     * deleting the data store.
     */
    public static void clearCache() {
        cacheScriptID = new String[L2_CACHE_SIZE];
        cacheScriptVersion = new int[L2_CACHE_SIZE];
        cacheScriptData = new byte[L1_CACHE_SIZE][];
        cacheScriptRecordID = new int[L2_CACHE_SIZE];
        try {
            RecordStore.deleteRecordStore(CACHE_DB_INDEX);
            RecordStore.deleteRecordStore(CACHE_DB);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when the name is in neither the temporary list nor the slots. name must be
     * non-null, because equals is called on it.
     */
    public static synchronized byte[] getScript(String name) {
        byte[] data = null;
        init();
        if (name.equals(tempScriptID[0])) {
            data = tempScriptData[0];
            return data;
        }
        if (name.equals(tempScriptID[1])) {
            data = tempScriptData[1];
            return data;
        }

        for (int i = 0; i < L2_CACHE_SIZE; i++) {
            if (name.equals(cacheScriptID[i])) {
                if (i < L1_CACHE_SIZE) {
                    data = cacheScriptData[i];
                } else {
                    if (cacheScriptRecordID[i] <= 0) // 没有添加
                    {
                        return null;
                    }
                    // Slots 6 to 11 hold no bytes in memory, so each hit on them reads RMS until
                    // the slot is promoted.
                    data = readCacheSlot(CACHE_DB, cacheScriptRecordID[i]);
                }
                // Moves the hit to slot 0 by shifting slots 0..i-1 down by one. Example: a hit at
                // slot 8 moves slots 0..7 to 1..8. Data is copied only for j below 5, so old slot
                // 5's bytes leave memory. The new order is not saved until addScript writes the
                // index.
                if (i > 0) {
                    int orid = cacheScriptRecordID[i];
                    int orver = cacheScriptVersion[i];
                    for (int j = i - 1; j >= 0; j--) {
                        cacheScriptID[j + 1] = cacheScriptID[j];
                        cacheScriptVersion[j + 1] = cacheScriptVersion[j];
                        if (j < (L1_CACHE_SIZE - 1)) {
                            cacheScriptData[j + 1] = cacheScriptData[j];
                        }
                        cacheScriptRecordID[j + 1] = cacheScriptRecordID[j];
                    }
                    cacheScriptID[0] = name;
                    cacheScriptVersion[0] = orver;
                    cacheScriptData[0] = data;
                    cacheScriptRecordID[0] = orid;
                }
                break;
            }
        }
        return data;
    }

    /**
     * A negative version goes only to the temporary list and never touches RMS or the slots. A
     * name already in the slots has its version and bytes replaced in place; it is not moved and
     * the index is not rewritten.
     */
    public static synchronized void addScript(String name, int version, byte[] data) {
        init();
        if (version < 0) {
            tempScriptID[1] = tempScriptID[0];
            tempScriptID[0] = name;
            tempScriptData[1] = tempScriptData[0];
            tempScriptData[0] = data;
            return;
        }
        for (int i = 0; i < L2_CACHE_SIZE; i++) {
            if (name.equals(cacheScriptID[i])) {
                cacheScriptVersion[i] = version;
                if (i < L1_CACHE_SIZE) {
                    cacheScriptData[i] = data;
                }
                // A slot that never got a record id (-1) gets a new record here and keeps its id;
                // a failed write leaves it with -1.
                cacheScriptRecordID[i] = writeCacheSlot(CACHE_DB, L2_CACHE_SIZE, cacheScriptRecordID[i], data);
                return;
            }
        }

        // writePos becomes the first empty slot, or stays -1 when all twelve are used.
        int nid = -1;
        int writePos = -1;
        for (int i = 0; i < L2_CACHE_SIZE; i++) {
            if (cacheScriptID[i] == null) {
                writePos = i;
                break;
            }
        }

        long startTime = System.currentTimeMillis();
        if (allowSave) {
            // With every slot full, the last (least recent) slot is evicted and its RMS record is
            // overwritten, so its record id is reused.
            if (writePos == -1) {
                nid = writeCacheSlot(CACHE_DB, L2_CACHE_SIZE, cacheScriptRecordID[L2_CACHE_SIZE - 1], data);
            } else {
                nid = writeCacheSlot(CACHE_DB, L2_CACHE_SIZE, -1, data);
            }
        }
        if (writePos == -1) {
            writePos = L2_CACHE_SIZE - 1;
        }
        // Only the RMS write is timed, and one slow write disables saving for all later new names.
        if (System.currentTimeMillis() - startTime > 1500) {
            allowSave = false;
        }

        // Shifts slots 0..writePos-1 down by one, overwriting the empty or evicted slot. As in
        // getScript, the bytes leaving slot 5 drop out of memory.
        for (int i = writePos - 1; i >= 0; i--) {
            cacheScriptID[i + 1] = cacheScriptID[i];
            cacheScriptVersion[i + 1] = cacheScriptVersion[i];
            if (i < (L1_CACHE_SIZE - 1)) {
                cacheScriptData[i + 1] = cacheScriptData[i];
            }
            cacheScriptRecordID[i + 1] = cacheScriptRecordID[i];
        }

        cacheScriptID[0] = name;
        cacheScriptVersion[0] = version;
        cacheScriptData[0] = data;
        cacheScriptRecordID[0] = nid;

        // The index always has twelve entries. A slot with no record, or with a version of 0 or
        // less, is written as an empty name and two zeros, which init reads back as an empty slot.
        if (nid != -1) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                for (int i = 0; i < L2_CACHE_SIZE; i++) {
                    if (cacheScriptRecordID[i] <= 0
                            || cacheScriptVersion[i] <= 0) {
                        dos.writeUTF("");
                        dos.writeInt(0);
                        dos.writeInt(0);
                        continue;
                    }
                    dos.writeUTF(cacheScriptID[i] == null ? "" : cacheScriptID[i]);
                    dos.writeInt(cacheScriptVersion[i]);
                    dos.writeInt(cacheScriptRecordID[i]);
                }
                dos.flush();
                World.saveData(CACHE_DB_INDEX, bos.toByteArray());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Drops a cached script whose stored version differs from the given one, including its RMS
     * record. Only the first match is removed. A version of -1 leaves a hole in the slot order,
     * which init's load loop skips.
     */
    public static synchronized void checkScriptVersion(String name, int version) {
        init();
        for (int i = 0; i < L2_CACHE_SIZE; i++) {
            if (name.equals(cacheScriptID[i]) && cacheScriptVersion[i] != version) {
                cacheScriptID[i] = null;
                cacheScriptVersion[i] = -1;
                if (i < L1_CACHE_SIZE) {
                    cacheScriptData[i] = null;
                }
                // The index is not rewritten here, so the saved index still lists the deleted
                // record until the next addScript that saves a new name.
                deleteCacheSlot(CACHE_DB, cacheScriptRecordID[i]);
                cacheScriptRecordID[i] = -1;
                break;
            }
        }
    }

    /**
     * Opens dbName, creating it if missing. With id -1 it appends the data and returns the new
     * record id; otherwise it overwrites record id and returns id. Any failure, including a null
     * data array, returns -1, and the store is closed in every case.
     */
    public static int writeCacheSlot(String dbName, int max, int id, byte[] data) {
        int ret = -1;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(dbName, true);
            if (id == -1) {
                ret = rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(id, data, 0, data.length);
                ret = id;
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * Does not create the store, so a missing store or record yields null instead of an exception.
     */
    public static byte[] readCacheSlot(String dbName, int id) {
        byte[] ret = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(dbName, false);
            ret = rs.getRecord(id);
        } catch (Exception e) {
            ret = null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * Any failure, such as a missing store or an id of 0 or less, is ignored.
     */
    public static void deleteCacheSlot(String dbName, int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(dbName, false);
            rs.deleteRecord(id);
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }
}
