/*
 * Keeps a five-entry, most-recently-used-first cache of stage data. The index is stored as one
 * byte record under STAGE_CACHE, with three ints per entry, and the payloads live in ScriptCache
 * slots under STAGE_CACHE_DATA. A lookup hit moves its entry to the front and rewrites the index.
 * An add puts the new entry at the front and shifts the others back, and when the index is full it
 * hands the last entry's slot to the write. An id of zero marks an unused entry.
 */
package pip.cache;

import pip.ScriptCache;
import pip.StaticUtils;
import pip.World;

public class StageCache {
	public static final String STAGE_CACHE = "_stage_cache";
	public static final String STAGE_CACHE_DATA = "_stage_cache_data";
	public static final int STAGE_CACHE_SIZE = 5;

	public static int hasStageCacheDisignVersion(short stageId) {
		byte[] stageCache = World.getData(STAGE_CACHE);
		// Only an index of exactly 5 × 12 = 60 bytes is read; anything else counts as no cache and
		// gives -1.
		if (stageCache == null || stageCache.length != STAGE_CACHE_SIZE * 12) {
			return -1;
		}
		int off = 0;
		for (int i = 0; i < STAGE_CACHE_SIZE; i++) {
			int id = StaticUtils.getInt(stageCache, off);
			off += 4;
			int recordId = StaticUtils.getInt(stageCache, off);
			off += 4;
			int version = StaticUtils.getInt(stageCache, off);
			off += 4;
			// The first entry whose id matches wins, and its full int version is returned.
			if (id == stageId) {
				return version;
			}
		}
		return -1;
	}

	public static byte[] getStageCache(short stageId, byte version) {
		byte[] ret = null;
		byte[] stageCache = World.getData(STAGE_CACHE);
		if (stageCache == null || stageCache.length != STAGE_CACHE_SIZE * 12) {
			return ret;
		}
		int off = 0;
		int dataIndex = -1;
		int index = -1;
		int[] stageIds = new int[STAGE_CACHE_SIZE];
		int[] stageRecordIds = new int[STAGE_CACHE_SIZE];
		int[] stageVersion = new int[STAGE_CACHE_SIZE];
		for (int i = 0; i < STAGE_CACHE_SIZE; i++) {
			stageIds[i] = StaticUtils.getInt(stageCache, off);
			off += 4;
			stageRecordIds[i] = StaticUtils.getInt(stageCache, off);
			off += 4;
			stageVersion[i] = StaticUtils.getInt(stageCache, off);
			off += 4;
			// The stored int version is cut to a byte before it is compared, so a byte -3 saved as
			// int -3 still matches; the dataIndex test keeps only the first hit.
			if (stageIds[i] == stageId && version == (byte) stageVersion[i] && dataIndex == -1) {
				dataIndex = stageRecordIds[i];
				index = i;
			}
		}

		if (index != -1) {
			// move the hit entry to the front so the least recently used one ends up last
			if (index > 0) {
				int tempRecordIds = stageRecordIds[index];
				int tempVersion = stageVersion[index];
				int tempIds = stageIds[index];
				for (int i = index - 1; i >= 0; i--) {
					stageRecordIds[i+1] = stageRecordIds[i];
					stageVersion[i+1] = stageVersion[i];
					stageIds[i+1] = stageIds[i];
				}
				stageRecordIds[0] = tempRecordIds;
				stageVersion[0] = tempVersion;
				stageIds[0] = tempIds;
				// The index is rewritten only when the order changed, because a hit already at the
				// front needs no save.
				saveCacheIndex(STAGE_CACHE, stageIds, stageRecordIds, stageVersion);
			}
			ret = ScriptCache.readCacheSlot(STAGE_CACHE_DATA, dataIndex);
		}

		return ret;
	}

	public static void addStageCache(int stageId, byte[] data, byte version) {
		byte[] stageCache = World.getData(STAGE_CACHE);
		int[] stageIds = new int[STAGE_CACHE_SIZE];
		int[] stageIndexs = new int[STAGE_CACHE_SIZE];
		int[] stageVersions = new int[STAGE_CACHE_SIZE];
		int off = 0;
		int hasStageCount = -1;
		if (stageCache != null) {
			for (int i = 0; i < STAGE_CACHE_SIZE; i++) {
				stageIds[i] = StaticUtils.getInt(stageCache, off);
				// Entries fill from the front, so the first zero id gives the used count; a
				// missing index counts as zero entries.
				if (stageIds[i] == 0) {
					hasStageCount = i;
					break;
				}
				off += 4;
				stageIndexs[i] = StaticUtils.getInt(stageCache, off);
				off += 4;
				stageVersions[i] = StaticUtils.getInt(stageCache, off);
				off += 4;
			}
		} else {
			hasStageCount = 0;
		}

		// A count of -1 means no zero id was found among all five entries, so the full branch
		// runs.
		if (hasStageCount >= 0) {
			// the new entry goes to the front, like a hit, so the least recently used one ends up last
			for (int i = hasStageCount - 1; i >= 0; i--) {
				stageIds[i+1] = stageIds[i];
				stageIndexs[i+1] = stageIndexs[i];
				stageVersions[i+1] = stageVersions[i];
			}
			stageIds[0] = stageId;
			// This passes -1 where the full branch passes the evicted entry's slot.
			stageIndexs[0] = ScriptCache.writeCacheSlot(STAGE_CACHE_DATA, STAGE_CACHE_SIZE, -1, data);
			stageVersions[0] = version;
		} else {
			// cache is full: drop the last entry and reuse its slot for the new one at the front
			int endIndex = stageIndexs[STAGE_CACHE_SIZE - 1];
			for (int i = STAGE_CACHE_SIZE - 2; i >= 0; i--) {
				stageIds[i+1] = stageIds[i];
				stageIndexs[i+1] = stageIndexs[i];
				stageVersions[i+1] = stageVersions[i];
			}
			stageIds[0] = stageId;
			stageVersions[0] = version;
			stageIndexs[0] = ScriptCache.writeCacheSlot(STAGE_CACHE_DATA, STAGE_CACHE_SIZE, endIndex, data);
		}

		saveCacheIndex(STAGE_CACHE, stageIds, stageIndexs, stageVersions);
	}

	// each entry takes 12 bytes: stage id, record slot, version
	public static void saveCacheIndex(String cacheName, int[] stageIds, int[] stageRecordIds, int[] versions) {
		int size = stageIds.length;
		// Five ids always give 60 bytes, and unused trailing entries are written as zeros.
		byte[] cacheData = new byte[size * 4 * 3];
		int off = 0;
		for (int i = 0; i < size; i++) {
			StaticUtils.setInt(cacheData, off, stageIds[i]);
			off += 4;
			StaticUtils.setInt(cacheData, off, stageRecordIds[i]);
			off += 4;
			StaticUtils.setInt(cacheData, off, versions[i]);
			off += 4;
		}
		World.saveData(cacheName, cacheData);
	}
}
