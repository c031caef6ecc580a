/*
 * Keeps a most-recent-first list of entries keyed by type << 16 | id. imageIds and imageRecords
 * are each level2 long and hold every key with its record-store slot. The first level1 positions
 * also keep the payload in memory, in the one array the cache name selects. addImage queues
 * requests, and each call of the no-argument addImageImpl stores one through ScriptCache when
 * saving is allowed, inserts it at the front and, once saved, rewrites the index with
 * World.saveData. Getters scan for a key and answer from memory on an early hit; otherwise they
 * reread the slot and move the entry to the front.
 */
package pip;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import pip.image.PipImage;

// Two-level cache: the first level keeps decoded entries in memory, the second
// level keeps the raw data in a record store together with an index record.
public class ImageCache {
	// 缓存的存储名
	private String cache_name;
	// 缓存的索引和虚拟数据对应关系的堆行方式分布的存储名
	private String cache_index_name;
	// 一级缓存最大线程
	private int level1;
	// 二级缓存最大线程
	private int level2;
	/**
	 * Only one of flySequence, flySequenceData, flyLightFrame and images is allocated, chosen by
	 * cache_name in the constructor; the others stay null.
	 */
	private byte[][] flySequence;
	/**
	 * Keys in most-recent-first order; 0 marks an empty position, which is why a computed key of 0
	 * is rejected in every method.
	 */
	private int[] imageIds;
	/**
	 * Record-store slot for the key at the same position; -1 when the entry was never saved, and
	 * such positions are written to the index as zeros.
	 */
	private int[] imageRecords;
	/**
	 * Queue of Object[4] requests {Integer type, Integer id, byte[] data, PipImage or null},
	 * consumed oldest first by the no-argument addImageImpl.
	 */
	public Vector addRequests;
	/**
	 * Cleared once a single save takes over 1500 ms and only set again by the constructor; after
	 * that new entries live in memory with record -1.
	 */
	private boolean allowSave;
    private byte[][] flySequenceData;
    private byte[][] flyLightFrame;
	
	//图片二级缓存砾实
	private PipImage[] images;

	public ImageCache(String cache_name, String cache_index_name, int level1, int level2) {
		this.cache_name = cache_name;
		this.cache_index_name = cache_index_name;
		this.level1 = level1;
		this.level2 = level2;
		// Callers must use the getter matching this cache name, since the other memory arrays stay
		// null.
		if (isFlySeqCache()) {
			flySequence = new byte[level1][];
		} else if (isFlySequenceCache()) {
			flySequenceData = new byte[level1][];
		} else if (isFlyLightFrameCache()) {
			flyLightFrame = new byte[level1][];
		} else {
			images = new PipImage[level1];
		}
		imageIds = new int[level2];
		imageRecords = new int[level2];
		addRequests = new Vector();
		allowSave = true;
		// init runs last because it fills the arrays allocated above.
		init();
	}
	
    /**
     * Exact, case-sensitive comparison with the constructor's name; the two sibling checks below
     * work the same way.
     */
    private boolean isFlySeqCache() {
        boolean isFlySeqCache = false;
        if (cache_name.equals("fly_Seq_cache")) {
            isFlySeqCache = true;
        }
        return isFlySeqCache;
    }
    
    private boolean isFlySequenceCache() {
        boolean isFlySeqCache = false;
        if (cache_name.equals("fly_Sequence_cache")) {
            isFlySeqCache = true;
        }
        return isFlySeqCache;
    }
    
    private boolean isFlyLightFrameCache() {
        boolean isFlyLightFrameCache = false;
        if (cache_name.equals("fly_light_frame_cache")) {
            isFlyLightFrameCache = true;
        }
        return isFlyLightFrameCache;
    }

	private void init() {
        byte[] data = World.getData(cache_index_name);
        // The index must be exactly 8 bytes per position (80 bytes for level2 = 10); any other
        // length, or no data, leaves every position empty.
        if (data == null || data.length != level2 * 8) {
		} else {
            int off = 0;
            int i;
            // Each position is a pair of ints, key then record number, in list order.
            for (i = 0; i < level2; i++) {
                imageIds[i] = StaticUtils.getInt(data, off);
                off += 4;
                imageRecords[i] = StaticUtils.getInt(data, off);
                off += 4;
            }
            // Only the first level1 positions are preloaded, and loading stops at the first empty
            // key.
            for (i = 0; i < level1; i++) {
                if (imageIds[i] != 0) {
                    byte[] imageData = ScriptCache.readCacheSlot(cache_name, imageRecords[i]);
                    if (isFlySeqCache()) {
                        flySequence[i] = imageData;
                    } else if (isFlySequenceCache()) {
                        flySequenceData[i] = imageData;
                    } else if (isFlyLightFrameCache()) {
                        flyLightFrame[i] = imageData;
                    } else {
                        // A decode failure leaves images[i] null, so getImage later rereads that
                        // slot from the record store instead of using memory.
                        try {
                            images[i] = new PipImage(new ByteArrayInputStream(imageData));
                            StaticUtils.registerTexture("map", cache_name + i, images[i]);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    break;
                }
            }
        }
	}
	
	/** Queues a request {type, id, data, image} to be written by addImageImpl(). */
	public void addImage(final Object[] obj) {
		// Only queues; nothing is stored until addImageImpl() takes the request, so a getter
		// called in between misses the entry.
		addRequests.addElement(obj);
	}

	/** Stores an entry in the record store, moves it to the front and rewrites the index. */
	public synchronized void addImageImpl(int type, int id, byte[] data, PipImage img) {
		// Type goes in the high 16 bits and id in the low 16: type 2 and id 5 give 0x20005
		// (131077).
		int key = type << 16 | id;
		if (key == 0)
			return;
        // With no positions there is nowhere to insert, and level2 - 1 below would be -1.
        if (level2 <= 0)
            return;
		int nid = -1;
		long startTime = System.currentTimeMillis();
		if (allowSave) {
			// When the list is full the last entry is about to be evicted, so its record slot is
			// passed for reuse; otherwise -1 is passed in place of an existing slot.
			if (imageIds[level2-1] != 0)
				nid = ScriptCache.writeCacheSlot(cache_name, level2, imageRecords[level2-1], data);
			else
				nid = ScriptCache.writeCacheSlot(cache_name, level2, -1, data);
		}
		// The timing covers only the save; one slow write turns off saving for every later call on
		// this instance.
		if (System.currentTimeMillis() - startTime > 1500)
			allowSave = false;
		if (isFlySeqCache()) {
			addImageImplFlySeq(key, nid, data);
		} else if (isFlySequenceCache()) {
			addImageImplFlySequence(key, nid, data);
        } else if (isFlyLightFrameCache()) {
            addImageImplFlyLightFrame(key, nid, data);
		} else {
			addImageImplObject(key, nid, img);
		}
		// The index is rewritten only after a save produced a record number; while nid is -1 the
		// stored index keeps its previous contents.
		if (nid != -1) {
			// Fixed size level2 * 8 so init accepts it on the next start.
			byte[] indexData = new byte[level2* 8];
            int off = 0;
            for (int i = 0; i < level2; i++) {
                // Positions without a positive record (never saved, nid -1) are written as key 0,
                // so init treats them as empty.
                if (imageRecords[i] > 0) {
                    StaticUtils.setInt(indexData, off, imageIds[i]);
                    off += 4;
                    StaticUtils.setInt(indexData, off, imageRecords[i]);
                    off += 4;
                } else {
                    StaticUtils.setInt(indexData, off, 0);
                    off += 4;
                    StaticUtils.setInt(indexData, off, 0);
                    off += 4;
                }
            }
			World.saveData(cache_index_name, indexData);
		}
	}

	// 写入 Object 缓存
	private void addImageImplObject(int key, int nid, PipImage pipimg) {
		// 写数组，完全的应该加速萃染
		for (int i = level2-2; i >= 0; i--) {
			imageIds[i + 1] = imageIds[i];
			// Memory slots shift only below index level1 - 1, so the entry at level1 - 1 leaves
			// memory while its key and record move on; with level1 = 3 and level2 = 5, positions
			// 0..3 shift in ids and records but only 0 and 1 shift in images.
			if (i < level1 - 1) {
				images[i + 1] = images[i];
			}
			imageRecords[i + 1] = imageRecords[i];
		}
		// The new entry takes position 0 of each array, so level1 must be at least 1 here.
		imageIds[0] = key;
		images[0] = pipimg;
		StaticUtils.registerTexture("cache", cache_name+key, images[0]);
		imageRecords[0] = nid;
	}

	// 写入 骨身数据 骨身坐标缓存
	private void addImageImplFlySeq(int key, int nid, byte[] data) {
		// Same front insertion as addImageImplObject, on flySequence and without texture
		// registration.
		for (int i = level2-2; i >= 0; i--) {
			imageIds[i + 1] = imageIds[i];
			if (i < level1 - 1) {
				flySequence[i + 1] = flySequence[i];
			}
			imageRecords[i + 1] = imageRecords[i];
		}
		imageIds[0] = key;
		flySequence[0] = data;
		imageRecords[0] = nid;
	}

    // 写入 骨身数据 骨身坐标缓存
    private void addImageImplFlySequence(int key, int nid, byte[] data) {
        // Same front insertion, on flySequenceData.
        for (int i = level2-2; i >= 0; i--) {
            imageIds[i + 1] = imageIds[i];
            if (i < level1 - 1) {
                flySequenceData[i + 1] = flySequenceData[i];
            }
            imageRecords[i + 1] = imageRecords[i];
        }
        imageIds[0] = key;
        flySequenceData[0] = data;
        imageRecords[0] = nid;
    }

    /**
     * Same front insertion as the other variants, on flyLightFrame.
     */
    private void addImageImplFlyLightFrame(int key, int nid, byte[] data) {
        for (int i = level2-2; i >= 0; i--) {
            imageIds[i + 1] = imageIds[i];
            if (i < level1 - 1) {
                flyLightFrame[i + 1] = flyLightFrame[i];
            }
            imageRecords[i + 1] = imageRecords[i];
        }
        imageIds[0] = key;
        flyLightFrame[0] = data;
        imageRecords[0] = nid;
    }
    
	/**
	 * Returns the memory image when the key sits in the first level1 positions with a non-null
	 * image; otherwise decodes the saved bytes and moves the entry to the front. Returns null when
	 * the key is absent or computes to 0.
	 */
	public synchronized PipImage getImage(int type, int id) {
		int key = type << 16 | id;
		if (key == 0)
			return null;
		PipImage img = null;
		for (int i = 0; i < level2; i++) {
			if (imageIds[i] == key) {
                if (i < level1 && images[i] != null) {
                    img = images[i];
                    StaticUtils.registerTexture("map", cache_name+key, img);
                    return img;
                } else {
                    // Decode errors are swallowed, leaving img null; the entry still moves to the
                    // front with a null image.
                    byte[] imageData = ScriptCache.readCacheSlot(cache_name, imageRecords[i]);
                    try {
                        img = new PipImage(new ByteArrayInputStream(imageData));
                    } catch (Exception e) {
                    }
                    // 写数组，完全的应该加速萃染
                    if (i >= 0) {
                        // orid is saved first because the shift overwrites imageRecords[i] with
                        // the record of position i - 1.
                        int orid = imageRecords[i];
                        // A hit at i = 4 with level1 = 2 moves ids and records 0..3 to 1..4, but
                        // only images[0] moves to images[1], so the image at index 1 leaves
                        // memory.
                        for (int j = i - 1; j >= 0; j--) {
                            imageIds[j + 1] = imageIds[j];
                            if (j < level1 - 1) {
                                images[j + 1] = images[j];
                            }
                            imageRecords[j + 1] = imageRecords[j];
                        }
                        imageIds[0] = key;
                        // With level1 = 0 there is no memory position to fill.
                        if (level1 > 0) {
                            images[0] = img;
                            StaticUtils.registerTexture("map", cache_name+key, img);
                        }
                        imageRecords[0] = orid;
                    }
                    return img;
                }
			}
		}
		return img;
	}

    /** 骨身验证 骨身数据获取 先获取缓存 */
    public byte[] getFlySeqData(int type, int id) {
        int key = type << 16 | id;
        if (key == 0)
            return null;
        byte[] flySeq = null;
        for (int i = 0; i < level2; i++) {
            if (imageIds[i] == key) {
                if (i < level1) {
                    flySeq = flySequence[i];
                    return flySeq;
                } else {
                    flySeq = ScriptCache.readCacheSlot(cache_name, imageRecords[i]);
                    // 写数组
                    if (i > 0) {
                        int orid = imageRecords[i];
                        for (int j = i - 1; j >= 0; j--) {
                            imageIds[j + 1] = imageIds[j];
                            if (j < level1 - 1) {
                                flySequence[j + 1] = flySequence[j];
                            }
                            imageRecords[j + 1] = imageRecords[j];
                        }
                        imageIds[0] = key;
                        if (level1 > 0) {
                            flySequence[0] = flySeq;
                        }
                        imageRecords[0] = orid;
                    }
                    return flySeq;
                }
            }
        }
        return flySeq;
    }

    /**
     * Same as getFlySeqData but on flySequenceData.
     */
    public byte[] getFlySequenceData(int type, int id) {
        int key = type << 16 | id;
        if (key == 0)
            return null;
        byte[] flySeq = null;
        for (int i = 0; i < level2; i++) {
            if (imageIds[i] == key) {
                if (i < level1) {
                    flySeq = flySequenceData[i];
                    return flySeq;
                } else {
                    flySeq = ScriptCache.readCacheSlot(cache_name, imageRecords[i]);
                    // 写数组
                    if (i > 0) {
                        int orid = imageRecords[i];
                        for (int j = i - 1; j >= 0; j--) {
                            imageIds[j + 1] = imageIds[j];
                            if (j < level1 - 1) {
                                flySequenceData[j + 1] = flySequenceData[j];
                            }
                            imageRecords[j + 1] = imageRecords[j];
                        }
                        imageIds[0] = key;
                        if (level1 > 0) {
                            flySequenceData[0] = flySeq;
                        }
                        imageRecords[0] = orid;
                    }
                    return flySeq;
                }
            }
        }
        return flySeq;
    }

    /**
     * Same as getFlySeqData but on flyLightFrame.
     */
    public byte[] getFlyLightData(int type, int id) {
        int key = type << 16 | id;
        if (key == 0)
            return null;
        byte[] flySeq = null;
        for (int i = 0; i < level2; i++) {
            if (imageIds[i] == key) {
                if (i < level1) {
                    flySeq = flyLightFrame[i];
                    return flySeq;
                } else {
                    flySeq = ScriptCache.readCacheSlot(cache_name, imageRecords[i]);
                    // 写数组
                    if (i > 0) {
                        int orid = imageRecords[i];
                        for (int j = i - 1; j >= 0; j--) {
                            imageIds[j + 1] = imageIds[j];
                            if (j < level1 - 1) {
                                flyLightFrame[j + 1] = flyLightFrame[j];
                            }
                            imageRecords[j + 1] = imageRecords[j];
                        }
                        imageIds[0] = key;
                        if (level1 > 0) {
                            flyLightFrame[0] = flySeq;
                        }
                        imageRecords[0] = orid;
                    }
                    return flySeq;
                }
            }
        }
        return flySeq;
    }

	/**
	 * Empties both cache levels and deletes the backing record stores.
	 * */
	public void clearCache() {
		// Keys and records are reset to zero so every lookup misses; queued addRequests and
		// allowSave are left as they are.
		if (isFlySeqCache()) {
			flySequence = new byte[level1][];
		} else if (isFlySequenceCache()) {
			flySequenceData = new byte[level1][];
		} else if (isFlyLightFrameCache()) {
			flyLightFrame = new byte[level1][];
		} else {
			images = new PipImage[level1];
		}
		imageIds = new int[level2];
		imageRecords = new int[level2];
			try {
				// Failures such as a missing store are ignored, and the index store is deleted
				// only if this first call did not throw.
				RecordStore.deleteRecordStore(cache_name);
				RecordStore.deleteRecordStore(cache_index_name);
			} catch (Exception e) {

			}
	}

	/**
	 * 让主线程基本服务来 处理addimage
	 * */
	public void addImageImpl() {
		// Handles at most one queued request per call; the lock is held only while taking it, so a
		// slow save does not block addImage.
		Object[] req = null;
		synchronized (addRequests) {
			if (addRequests.size() > 0) {
				req = (Object[]) addRequests.elementAt(0);
				addRequests.removeElementAt(0);
			}
		}

		if (req != null) {
			if (req[3] == null) {
				addImageImpl(((Integer)req[0]).intValue(), ((Integer)req[1]).intValue(), (byte[])req[2], null);
			} else {
				addImageImpl(((Integer)req[0]).intValue(), ((Integer)req[1]).intValue(), (byte[])req[2], (PipImage)req[3]);
			}
				
		}
	}
	
	public void clearRegsed()
	{
		// Drops every in-memory image but keeps keys and records, so later getImage calls reload
		// from the record store.
		images = new PipImage[level1];
	}
}
