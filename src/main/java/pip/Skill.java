/*
 * Skill definitions are parsed from a binary blob by readSkill. It reads a record count, then for
 * each record the common section (readGeneralInfo) and a section chosen by type, and stores each
 * Skill by id in the caller's table and in the static skillTable that getSkill reads. Attached
 * buffs, counter conditions and buff effects are deduplicated into shared static Vectors, and
 * per-level skill arrays hold only indices into them; getAttachBuff and getBuffEffect turn those
 * indices back into rows. Cooldowns live in the static skillCyc array, indexed by category:
 * addSkillCyc raises counters, skillCyc() lowers them and checkSkillCyc tests them. Description
 * and dialogue text come from a five-slot cache or from a server request that returns placeholder
 * text until the reply, which is matched by serial.
 */
package pip;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class Skill {
	// 读入
	public int id;
	public String title;
	public String desc;
	public String dialogue;
	public byte feat;
	public byte level;
	public byte type;
	/**
	 * Rows are skill levels and columns are the paramCount values read from the stream; several
	 * SKILL_INFO_* names share column 6 or 7, so the same column is read under different names.
	 */
	public short[][] skillInfo; // [等级][技能参数], 参数下标见 SKILL_INFO_*

	/**
	 * Each per-level array holds indices into skillAppendBuff, and each index resolves to a
	 * five-short row laid out as ATTACH_BUFF_IDX_*.
	 */
	public short[][] attachBuff; // 技能时, 等级对应的 附加的buff信息, 用这个是为了节省 buff 内存.
	// 附加buff idx(引用skillAppendBuff)

	public byte[] drawBack;
	/**
	 * One alignment byte per animation slot 0..3; getHVAlign splits it into the low nibble and the
	 * next nibble.
	 */
	public int[] leftAlign;
	public int[] rightAlign;
	/**
	 * Four animation slots, indexed by the slot byte from the stream; a slot stays null when its
	 * frame count is 0.
	 */
	public byte[][] frameSequence_left;
	public byte[][] frameSequence_right;

	/**
	 * Set only once a dialogue request gets a serial; nothing shown clears it, so later getDialog
	 * calls send nothing more.
	 */
	private boolean request_dialogue = false;
	public byte pointDef;

	/**
	 * Eight raw bytes from readActiveSkill, addressed by SKILL_ACTIVE_* (0..7).
	 */
	public byte[] active_Info; // 下标见 SKILL_ACTIVE_*

	public static final int ACTIVE_BEHAVIOR_PHYATK = 0;
	public static final int ACTIVE_BEHAVIOR_SKILLATK = 1;
	public static final int ACTIVE_BEHAVIOR_BUFF = 2;

	// 攻击类型
	public static final int ATKTYPE_NONE = 0;
	public static final int ATKTYPE_ALL = 0; // 综合
	public static final int ATKTYPE_PHY = 1; // 普通
	public static final int ATKTYPE_REVERT = 2; // 还原
	public static final int ATKTYPE_DEMOB_ALL = 3; // 全部封印
	public static final int ATKTYPE_DEMOB_TI = 4; // 封印－体
	public static final int ATKTYPE_DEMOB_FA = 5; // 封印－法
	public static final int ATKTYPE_DEMOB_ZHOU = 6; // 封印－咒
	public static final int ATKTYPE_DEMOB_DU = 7; // 封印－毒
	public static final int ATKTYPE_RELIVE = 8; // 复活
	public static final int ATKTYPE_SHUI = 9; // 水攻击
	public static final int ATKTYPE_HUO = 10; // 火攻击
	public static final int ATKTYPE_TU = 11; // 土攻击
	public static final int ATKTYPE_DAO = 12; // 刀攻击
	public static final int ATKTYPE_MO = 13; // 魔攻击

	public static final int ACTIVE_BYHP = 1;
	public static final int ACTIVE_BYMP = 2;
	public static final int ACTIVE_BYSKILL = 3;
	public static final int ACTIVE_BYSKILLTYPE = 4;
	public static final int ACTIVE_EVER = 0;

	/**
	 * Parallel arrays: cdcase[i] is an index into skillCyc and cd[i] is the count added there;
	 * both stay null when the stream gives no cooldown entries.
	 */
	public byte[] cd;
	public byte[] cdcase;

	public static final int SKILL_ACTIVE_ATKTYPE = 0;
	public static final int SKILL_ACTIVE_ATKBOUND = 1;
	public static final int SKILL_ACTIVE_ATKCOUNT = 2;
	public static final int SKILL_ACTIVE_REQBUFF = 3;
	public static final int SKILL_ACTIVE_APPDMG = 4;
	public static final int SKILL_ACTIVE_APPDMGATTR = 5;
	public static final int SKILL_ACTIVE_ATKPOS = 6;

	public static final int POSITION_FIGHTBACK = -1;
	public static final int POSITION_STAY = 0;
	public static final int POSITION_MOVETOTARGET = 1;
	public static final int POSITION_GOBACK = 2;

	public static final int SKILL_ACTIVE_HOLD = 7;

	public byte[] buff_Info; // 0 总计算次数，1 叠加次数，2 buff类型，3 buff攻击类型（普攻技能还原~~~），4 图标
	public int maskColor;

	public static final int SKILL_BUFF_COUNTTYPE = 0;
	public static final int SKILL_BUFF_OVERCOUNT = 1;
	public static final int SKILL_BUFF_BUFFTYPE = 2;
	public static final int SKILL_BUFF_ATTR = 3; // 伤害类型
	public static final int SKILL_BUFF_ICON = 4;

	public static final int BUFF_COUNTTYPE_ROUND = 0; // 轮数计算
	public static final int BUFF_COUNTTYPE_ATTACK = 1; // 攻击次数计算
	public static final int BUFF_COUNTTYPE_SECOND = 2; // 秒数计算

	public static final int BUFF_TYPE_BUFF = 0; // 增益魔法
	public static final int BUFF_TYPE_DEBUFF = 1; // 减益魔法

	public static final int BUFFATTR_VIT = 0; // vitality
	public static final int BUFFATTR_MAG = 1; // magic
	public static final int BUFFATTR_MAL = 2; // malady
	public static final int BUFFATTR_POI = 3; // poison
	public static final int BUFFATTR_OTH = 4; // other

	public static final int AFTER_ATK = 1;
	public static final int BEFORE_ATK = 0;

	// 反击技能部分
	public static final int SKILL_COUNTER_PROB = 0;
	public static final int SKILL_COUNTER_BEHAVIOR = 1;
	public static final int SKILL_COUNTER_VALUE = 2;
	public static final int SKILL_COUNTER_SKILLELEVEL = 3;
	public static final int SKILL_COUNTER_TARGET = 4;

	/**
	 * Each per-level array holds indices into skillActiveCondition, where every row is {type,
	 * value}.
	 */
	public short[][] counter_activeCondition; // 有几层条件就有几层活动
	// 激活条件[条件类型0:ever，1:hp，2:mp(基数)，3:by_skill，4:by_skill_type][数值]

	public short[][] counter_behaviorInfo; // 有几层条件就有几层活动
	// [概率][反击类型0,普通攻击，1:技能反击，2：buff反击][内容要看反击类型][反击技能等级][反击模式]

	// 命中类型
	public static final int HIT_NO = 0;
	public static final int HIT_YES = 1;

	// 暴击类型
	public static final int CRI_NO = 0;
	public static final int CRI_YES = 1;
	public static final int CRI_DEAD = 2;
	public static final int CRI_DEAD_MISS = 3;
	/**
	 * Indexed by the CRI_* values, one entry for each of the four.
	 */
	public static final int CRI_RATE[] = new int[] { 0, 2, 3, 1 };

	// 免疫类型
	public static final int HIT_IMMUNITY = 5;

	// skillinfo------------------------------
	public static final int SKILL_INFO_PLAYERLV = 0;
	public static final int SKILL_INFO_FEATLV = 1;
	public static final int SKILL_INFO_HIT = 2;
	public static final int SKILL_INFO_ACTION = 3;
	public static final int SKILL_INFO_ENMITY = 4;
	public static final int SKILL_INFO_MPUSE = 5;
	public static final int SKILL_INFO_MAGATK = 6;
	public static final int SKILL_INFO_ADDATK = 6;
	public static final int SKILL_INFO_BUFFCOUNT = 6;
	public static final int SKILL_INFO_POINT = 7;
	public static final int SKILL_INFO_BUFFKEEPROUND = 7;
	public static final int SKILL_INFO_RANGEPROB = 8;
	public static final int SKILL_INFO_DOUBLEHIT = 9;

	public static final int SKILL_TYPE_ACTIVE = 0;
	public static final int SKILL_TYPE_COUNTER = 1;
	public static final int SKILL_TYPE_PASSIVE = 2;
	public static final int SKILL_TYPE_POINT = 3;
	public static final int SKILL_TYPE_TRAVEL = 4;
	public static final int SKILL_TYPE_BUFF = 5;
	public static final int SKILL_TYPE_TOTAL = 6;

	public static final int SKILLINFO_CANSELECT = 0; // 是否可选目标 0=可以，1=不可以
	public static final int SKILLINFO_MP = 1; // 是否能耗起MP 0=能，1=不能
	public static final int SKILLINFO_CHOOSE_INFO = 2; // 选择目标管理用的信息 具体要看target是何物 0-9
	public static final int SKILLINFO_CHOOSE_IDX = 3; // 从target中选择了哪个（更衣室idx，队伍中idx）

	public static final int SKILLINFO_CANSELECT_YES = 0; // 是
	public static final int SKILLINFO_CANSELECT_NO = 1; // 不是

	public static final int SKILLINFO_MP_ENOUGH = 0; // 能
	public static final int SKILLINFO_MP_NOTENOUGH = 1; // 不能

	// 选择目标管理编号 0：自己, 1: 主角团体, 2: 主角团体all, 3: 主角团体all(含dead), 4: 怪团体
	// 5:怪团体all, 6: 怪random1唯一
	// 7: 没有target
	public static final int SKILLINFO_CHOOSEIDX_SELF = 0;
	public static final int SKILLINFO_CHOOSEIDX_FRIEND = 1;
	public static final int SKILLINFO_CHOOSEIDX_FRIEND_ALL = 2;
	public static final int SKILLINFO_CHOOSEIDX_FRIEND_INCDIE = 3;
	public static final int SKILLINFO_CHOOSEIDX_ENEMY = 4;
	public static final int SKILLINFO_CHOOSEIDX_ENEMY_ALL = 5;
	public static final int SKILLINFO_CHOOSEIDX_RANDOM = 6;
	public static final int SKILLINFO_CHOOSEIDX_NONE = 7;
	public static final int SKILLINFO_CHOOSEIDX_RANDOM_CONFUSE = 8;

	// - 基础skill effect(type == )-----------------------------------------------------
	public static final int BUFF_EFFECTTYPE_CHANGEATTR = 0; // 改变属性值--------------------------------
	public static final int BUFF_EFFECTTYPE_CHANGEDMG = 1; // 改变加伤值（战士加攻防那些）--------------------------------
	public static final int BUFF_EFFECTTYPE_CHANGESEAL = 2; // 改变封印（体法/体/法/混乱/睡眠等）--------------------
	public static final int BUFF_EFFECTTYPE_CHANGESTAND = 3; // 改变站立（是否允许移动）
	public static final int BUFF_EFFECTTYPE_CHANGEREPAY = 4; // 恢复效果------------------------------------
	public static final int BUFF_EFFECTTYPE_CHANGEFAINT = 5; // 改变晕厥概率？
	public static final int BUFF_EFFECTTYPE_CHANGEDECLARE = 6; // 改变声明

	public static final int BUFF_EFFECTTYPE_WUDI_ALL = 7; // “完全”无敌
	public static final int BUFF_EFFECTTYPE_WUDI_PHY = 8; // 物理无敌
	public static final int BUFF_EFFECTTYPE_WUDI_MAG = 9; // 魔法无敌
	public static final int BUFF_EFFECTTYPE_SHAREHURT = 10; // 地神附身（与魔攻击仙法术增加同属性hp分担概率）----------------
	public static final int BUFF_EFFECTTYPE_CONFUSE = 11; // 混乱(幻术)
	public static final int BUFF_EFFECTTYPE_SUPPRESS = 12;
	public static final int BUFF_EFFECTTYPE_DEAD = 13;

	// - 基础skill effect(unit)
	public static final int BUFF_EFFECT_UNIT_CHANGEVALUE = 0; // 基础赋值
	public static final int BUFF_EFFECT_UNIT_PERCENT = 1; // 百分比
	public static final int BUFF_EFFECT_UNIT_VALUE = 2; // 额外增加值

	// - 基础skill effect(change method)
	public static final int BUFF_EFFECT_CHANGE_IMMOVABLE = 0; // 不动
	public static final int BUFF_EFFECT_CHANGE_STANDING = 1; // 抗抗

	public final static int ANIMATE_FLY = 1;
	public final static int ANIMATE_START = 0;
	public final static int ANIMATE_ATTACK = 2;
	public final static int ANIMATE_HIT = 3;

	public static final int EFF_PARAM_TYPE = 0; // 基础效果种类，比如changeattr等
	public static final int EFF_PARAM_SKILLTYPE = 1; // 技能种类index，比如0（acc_HP）
	public static final int EFF_PARAM_SKILL = 2; // 进行具体数字效果
	public static final int EFF_PARAM_SKILLVALUE = 3; // 技能效果百分比or赋值
	public static final int EFF_PARAM_SKILLUNIT = 4; // 百分比，实际（是赋值还是百分比）（比较有用于比较公式,单纯确定是否施放技能）

	// buff effect 中各项的下标, 与 addBuffEffect 的参数顺序一致
	public static final int EFF_PARAM_ATTR = 1;
	public static final int EFF_PARAM_ATTRVALUE = 2;
	public static final int EFF_PARAM_ATTRUNIT = 3;
	public static final int EFF_PARAM_CHANGEMETHOD = 4;

	public static final int SKILL_SKILLSTART = 1000;
	// special skill
	public static final int SKILL_NOT_READY = 0; // 不准备
	public static final int SKILL_ATTACK = 1;
	public static final int SKILL_STAY = 2; // 混乱，晕，非回避睡眠
	public static final int SKILL_RUNAWAY = 3;
	public static final int SKILL_USEITEM = 4;
	public static final int SKILL_NONE = 10; // 无视输入的攻击技能

	// battle buff date index
	public static final int ATTACH_BUFF_IDX_BUFFID = 0;
	public static final int ATTACH_BUFF_IDX_LEVEL = 1;
	public static final int ATTACH_BUFF_IDX_PROB = 2;
	public static final int ATTACH_BUFF_IDX_TIME = 3;
	public static final int ATTACH_BUFF_IDX_TARGET = 4;

	// battle movie
	public static final int BATTLEMOVIE_BACKPOSITION = 7;
	public static final int BATTLEMOVIE_LENGTH = 16;

	public void readAttackTypeOfSkill() {

	}

	/**
	 * The cache arrays are sized from SDESC_SIZE at class load, so changing SDESC_SIZE later does
	 * not resize them; sDescKeys rows are {id, level}, with sDescCache holding the text in the
	 * same slot.
	 */
	public static int SDESC_SIZE = 5;
	public static int[][] sDescKeys = new int[SDESC_SIZE][2];
	public static String[] sDescCache = new String[SDESC_SIZE];
	/**
	 * Points at the slot last written by addDesc or last hit by searchDesc.
	 */
	public static int sDescPointer = 0;
	/**
	 * One flag for all skills: once a description request gets a serial, nothing shown resets it,
	 * so later requestDesc calls send nothing.
	 */
	public static boolean request_desc = false;
	/**
	 * getDesc returns this on a cache miss; requestDesc sets it to the loading text.
	 */
	public static String sDesc; //静态变量
	/**
	 * Maps request serial to (id << 8) + level; for example id 3, level 2 gives 770. A level above
	 * 255 spills into the id bits.
	 */
	public static Hashtable requestDescMap = new Hashtable();
	/**
	 * Maps dialogue request serial to the Skill that sent it, so the reply can be written back to
	 * that instance.
	 */
	public static Hashtable requestDialogueMap = new Hashtable();

	public static int[] makeMovieSub(int srcType, int srcIndex, int dstType,
			int dstIndex, int skillId, int movieType, int posistion,
			int overPosition, int status, int hit, int cri, int hpInc,
			int mpInc, int tagetHpInc, int tagetMpInc, int movieScene) {
		// The order of elements is the contract for readers of the movie queue: 16 entries,
		// matching BATTLEMOVIE_LENGTH, with overPosition at index 7, matching
		// BATTLEMOVIE_BACKPOSITION.
		int[] movie = { srcType, // 施放者的类型
				srcIndex, // 施放者的索引
				dstType, // 目标的类型
				dstIndex, // 目标的索引
				skillId, // 所使用的技能
				movieType, // 播放的动画类型
				posistion, // 怎么移动
				overPosition, // 移动后的位置
				status, // 是否在结束后改变状态
				hit, // 是否命中
				cri, // 是否暴击
				hpInc, // 目标的HP改变
				mpInc, // 目标的MP改变
				tagetHpInc, // 施放者为自己的时候
				tagetMpInc, // 施放者为自己的时候
				movieScene };// 是否播放场景
		return movie;
	}

	public static short addActiveCondition(short type, short value) {
		// Linear search for an identical {type, value} row; the index of a match is reused,
		// otherwise the pair is appended. For example, (1,50) gives 0, (1,50) again gives 0, and
		// (2,50) then gives 1. Indices are shorts, so the pool must stay under 32768 rows.
		boolean added = false;
		short id = 0;
		for (short i = 0; i < skillActiveCondition.size(); i++) {
			short[] sac = (short[]) skillActiveCondition.elementAt(i);
			if (sac[0] != type || sac[1] != value) {
				continue;
			} else {
				added = true;
				id = i;
				break;
			}
		}
		if (!added) {
			id = (short) skillActiveCondition.size();
			skillActiveCondition.addElement(new short[] { type, value });
		}
		return id;
	}

	public static short addAppendBuff(short buffid, short level, short prob,
			short time, short target) {
		// Same dedupe as addActiveCondition, but a match needs all five fields equal; row order
		// follows ATTACH_BUFF_IDX_*.
		boolean added = false;
		short id = 0;
		for (short i = 0; i < skillAppendBuff.size(); i++) {
			short[] sab = (short[]) skillAppendBuff.elementAt(i);
			if (sab[0] != buffid || sab[1] != level || sab[2] != prob
					|| sab[3] != time || sab[4] != target) {
				continue;
			} else {
				added = true;
				id = i;
				break;
			}
		}
		if (!added) {
			id = (short) skillAppendBuff.size();
			skillAppendBuff.addElement(new short[] { buffid, level, prob, time,
					target });
		}
		return id;
	}

	public static short addBuffEffect(short type, short attr, short value,
			short unit, short chgMethod) {
		// Same dedupe over five fields; row order matches EFF_PARAM_TYPE and
		// EFF_PARAM_ATTR..EFF_PARAM_CHANGEMETHOD.
		boolean added = false;
		short id = 0;
		for (short i = 0; i < skillBuffEffect.size(); i++) {
			short[] sab = (short[]) skillBuffEffect.elementAt(i);
			if (sab[0] != type || sab[1] != attr || sab[2] != value
					|| sab[3] != unit || sab[4] != chgMethod) {
				continue;
			} else {
				id = i;
				added = true;
				break;
			}
		}
		if (!added) {
			id = (short) skillBuffEffect.size();
			skillBuffEffect.addElement(new short[] { type, attr, value, unit,
					chgMethod });
		}
		return id;
	}

	public static Hashtable attackTypeOfSkill = new Hashtable();
	public static Hashtable hitedTypeOfSkill = new Hashtable();
	public static Hashtable effectType = new Hashtable();
	public static Hashtable moveToType = new Hashtable();
	public static Hashtable movieData = new Hashtable();
	public static byte[] skillTableData = null;
	/**
	 * Global id-to-Skill table filled by readSkill and read by getSkill.
	 */
	public static Hashtable skillTable = new Hashtable();

	/**
	 * These pools only grow, and readSkill does not clear them; reloading the same data finds the
	 * existing rows, so indices stay stable.
	 */
	public static Vector skillActiveCondition = new Vector();
	public static Vector skillAppendBuff = new Vector();
	public static Vector skillBuffEffect = new Vector();

	public static void readSkill(byte[] skillData, Hashtable skillTable) {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				skillData));
		try {
			// Layout: a short record count, then for each record a skipped short, an int id, the
			// general section and the type-specific section.
			short count = dis.readShort();
			// Only the table passed in is cleared; the static skillTable keeps old entries unless
			// it is that same table.
			skillTable.clear();

			for (int i = 0; i < count; i++) {
				// Read and discarded only to keep the stream aligned.
				dis.readShort();

				int sid = dis.readInt();

				Skill skill = new Skill();
				skill.readGeneralInfo(dis, sid);
				// COUNTER and PASSIVE share one layout; POINT, TOTAL and TRAVEL have no extra
				// section, so the next record starts right after the general info.
				switch (skill.type) {
				case Skill.SKILL_TYPE_ACTIVE:
					skill.readActiveSkill(dis);
					break;
				case Skill.SKILL_TYPE_BUFF:
					skill.readBuffSkill(dis);
					break;
				case Skill.SKILL_TYPE_COUNTER:
				case Skill.SKILL_TYPE_PASSIVE:
					skill.readCounterSkill(dis);
					break;
				case Skill.SKILL_TYPE_POINT:
					break;
				case Skill.SKILL_TYPE_TOTAL:
					break;
				case Skill.SKILL_TYPE_TRAVEL:
					break;
				}

				skillTable.put(new Integer(sid), skill);
				Skill.skillTable.put(new Integer(sid), skill);
			}
		} catch (IOException e) {
			// On truncated or malformed data the loop stops; skills already stored stay in both
			// tables, and the failing one is not added.
			return;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}

				// Runs from finally, so World.gc is called after both successful and failed
				// parses.
				World.gc();
			}
		}
	}

	static public short[][] getBuffEffect(Skill buff, int lv) {
		// lv is 1-based (lv 1 reads buff_effect[0]), and buff_effect is filled only by
		// readBuffSkill. The returned rows are the pool's own arrays, so editing one changes every
		// skill that shares it.
		short[] effects = buff.buff_effect[lv - 1];
		short[][] ret = new short[effects.length][];
		for (int i = 0; i < effects.length; i++) {
			ret[i] = (short[]) Skill.skillBuffEffect.elementAt(effects[i]);
		}
		return ret;
	}

	static public Object[] getBuffEffect_forScrip(int buffid, int lv) {
		// Same as getBuffEffect but looked up by id; the id must be in skillTable.
		Skill buff = getSkill(buffid);
		short[] effects = buff.buff_effect[lv - 1];
		Object[] ret = new Object[effects.length];
		for (int i = 0; i < effects.length; i++) {
			ret[i] = Skill.skillBuffEffect.elementAt(effects[i]);
		}
		return ret;
	}

	/** 获取不同等级的技能效果, activeTime如果=-1的话就是全部获取 **/
	static public Vector getAttachBuff(Skill skill, int lv, int activeTime) {
		// lv is 1-based; with activeTime -1 every attached row is returned, otherwise only rows
		// whose ATTACH_BUFF_IDX_TIME column equals activeTime. For example, lv 2 reads
		// attachBuff[1].
		Vector ret = new Vector();
		short[] attachBuffs = skill.attachBuff[lv - 1];
		for (int i = 0; i < attachBuffs.length; i++) {
			short[] attachBuff = (short[]) Skill.skillAppendBuff
					.elementAt(attachBuffs[i]);
			if (attachBuff[Skill.ATTACH_BUFF_IDX_TIME] == activeTime
					|| activeTime == -1) {
				ret.addElement(attachBuff);
			}
		}
		return ret;
	}

	static public Skill getSkill(int skillId) {
		// Returns null for an id that readSkill has not stored.
		return (Skill) skillTable.get(new Integer(skillId));
	}

	public static int filterNumber(int num, int min, int max) {
		// Clamps into [min, max]; for example (120, 0, 100) gives 100. If min > max, the max check
		// runs last, so the result is max.
		int ret = num;
		if (ret < min) {
			ret = min;
		}
		if (ret > max) {
			ret = max;
		}
		return ret;
	}

	// 要加系数，高了就容易等于，低了就不容易等于
	static public boolean testNumber(int num, int min, int max) {
		// True when a World.random draw between min and max is at most num, so a larger num makes
		// true more likely.
		return World.random(min, max) <= num;
	}

	public static int calcSkillValue(Skill skill, int lv) {
		return 0;
	}

	// 向战斗动画队列添加动画序列
	public static void mergeMovie(Vector battleMovie, Vector merge) {
		// Appends the element references in order; merge itself is left unchanged.
		for (int i = 0; i < merge.size(); i++) {
			battleMovie.addElement(merge.elementAt(i));
		}
	}

	public static int getFloatingNum(int atk, int prob) {
		// Scales atk by a random percentage around 100; for example atk 200, prob 10 and a draw of
		// 95 give 19000 / 100 = 190. Integer division truncates.
		return (World.random(100 - prob, 100 + prob) * atk) / 100;
	}

	// read general information
	public void readGeneralInfo(DataInputStream dis, int id) throws IOException {
		// An id of -1 means the id is read from the stream instead; readSkill passes the id from
		// its own record header.
		if (id == -1) {
			this.id = dis.readInt();
		} else
			this.id = id;

		// Fixed field order: title, desc, level, feat, pointDef, type, dialogue, then paramCount.
		title = dis.readUTF();
		desc = dis.readUTF();
		level = dis.readByte();
		feat = dis.readByte(); // feat
		pointDef = dis.readByte();
		type = dis.readByte();

		// 共通
		{
			dialogue = dis.readUTF();
			// 技能信息(技能等级, 技能信息)
			byte paramCount = dis.readByte();
			// level and paramCount are signed bytes; a negative value aborts the whole readSkill
			// run through the IOException.
			if (level < 0 || paramCount < 0) {
				throw new IOException();
			}

			// level rows are used, so per-level lookups elsewhere subtract 1 from a 1-based level.
			skillInfo = new short[level][paramCount];

			for (int i = 0; i < level; i++) {
				for (int j = 0; j < paramCount; j++) {
					skillInfo[i][j] = dis.readShort();
				}
			}

			attachBuff = new short[level][];
			for (int i = 0; i < level; i++) {
				byte abCount = dis.readByte();
				if (abCount < 0) {
					throw new IOException();
				}
				short[] appBuffInfo = new short[abCount];
				for (int j = 0; j < abCount; j++) {
					// This local level is the buff's level and shadows the field only inside the
					// loop; the skill's own level field is unchanged.
					short buffid = dis.readShort(), level = dis.readShort(), prob = dis
							.readShort(), time = dis.readShort(), target = dis
							.readShort();
					appBuffInfo[j] = addAppendBuff(buffid, level, prob, time, target);
				}
				attachBuff[i] = appBuffInfo;
			}

			// Slots are addressed by the type byte read from the stream, not by the loop counter;
			// a repeated slot overwrites the earlier one, and an unlisted slot keeps null frames
			// and zero alignment.
			drawBack = new byte[4];
			leftAlign = new int[4];
			rightAlign = new int[4];
			frameSequence_left = new byte[4][];
			frameSequence_right = new byte[4][];
			for (int i = 0; i < 4; i++) {
				int type = dis.readByte();
				if (type < 0 || type >= frameSequence_left.length) {
					throw new IOException();
				}
				int c = dis.readByte();
				// A zero count leaves both left and right sequences null for that slot and reads
				// nothing more for it.
				if (c == 0) {
					frameSequence_left[type] = null;
				} else {
					// Per-slot order: drawBack, left align, left frame count and frames, right
					// align, right frame count and frames.
					drawBack[type] = dis.readByte();
					leftAlign[type] = dis.readByte();
					int n = dis.readByte();
					if (n < 0) {
						throw new IOException();
					}
					byte[] frames = new byte[n];
					dis.readFully(frames);
					frameSequence_left[type] = frames;
					rightAlign[type] = dis.readByte();
					n = dis.readByte();
					if (n < 0) {
						throw new IOException();
					}
					frames = new byte[n];
					dis.readFully(frames);
					frameSequence_right[type] = frames;
				}
			}
		}
	}

	// read active skill
	public void readActiveSkill(DataInputStream dis) throws IOException {
		// Exactly eight bytes; SKILL_ACTIVE_HOLD (7) is the last index.
		active_Info = new byte[8];
		dis.readFully(active_Info); // active info

		// 技能cd
		byte cdLen = dis.readByte();
		// A cdLen of zero or less leaves cd and cdcase null, which addSkillCyc and checkSkillCyc
		// treat as no cooldown; otherwise all cdcase bytes come before all cd bytes.
		if (cdLen > 0) {
			cdcase = new byte[cdLen];
			cd = new byte[cdLen];

			dis.read(cdcase);
			dis.read(cd);
		}
	}

	public void readCounterSkill(DataInputStream dis) throws IOException {
		// Each level has five shorts in SKILL_COUNTER_* order, then a byte condition count and
		// that many (byte type, short value) pairs.
		counter_behaviorInfo = new short[level][5];
		counter_activeCondition = new short[level][];

		for (int i = 0; i < level; i++) {
			for (int j = 0; j < 5; j++) {
				counter_behaviorInfo[i][j] = dis.readShort();
			}
			byte conditionCount = dis.readByte();
			if (conditionCount < 0) {
				throw new IOException();
			}
			short[] con = new short[conditionCount];
			for (int j = 0; j < conditionCount; j++) {
				// The type is a byte in the stream and is widened to short for the pool.
				byte type = dis.readByte();
				short value = dis.readShort();
				con[j] = addActiveCondition(type, value);
			}
			counter_activeCondition[i] = con;
		}
	}

	public void readBuffSkill(DataInputStream dis) throws IOException {
		// Five bytes in SKILL_BUFF_* order, then an int mask colour.
		buff_Info = new byte[5];
		dis.readFully(buff_Info);
		maskColor = dis.readInt();

		// Each level has a byte count, then that many five-short effects, stored as indices into
		// skillBuffEffect.
		buff_effect = new short[level][];
		for (int i = 0; i < level; i++) {
			byte effectCount = dis.readByte();
			if (effectCount < 0) {
				throw new IOException();
			}
			short[] effect = new short[effectCount];
			for (int j = 0; j < effectCount; j++) {
				short type = dis.readShort();
				short attr = dis.readShort();
				short value = dis.readShort();
				short unit = dis.readShort();
				short chgMethod = dis.readShort();
				effect[j] = addBuffEffect(type, attr, value, unit, chgMethod);
			}
			buff_effect[i] = effect;
		}
	}

	public static void addSkillCyc(byte[] cdcase, byte[] cd, int inc) {
		// Adds cd[i] + inc + 1 to each listed counter; for example cd 3 and inc 0 add 4, so four
		// skillCyc() calls bring it back to 0. Counters are added to, not set, so repeated calls
		// stack. Entries with an out-of-range category or no matching cd are skipped; skillCyc
		// must already be allocated.
		if (cdcase != null) {
			for (int i = 0; i < cdcase.length; i++) {
				int c = cdcase[i];
				if (c < 0 || c >= skillCyc.length || cd == null
						|| i >= cd.length) {
					continue;
				}
				skillCyc[c] += cd[i] + inc + 1;
			}
		}
	}

	// 技能cd
	public static short[] skillCyc;

	// 统计可在战斗中使用的道具数, isSkillcd 时只计冷却完毕的
	public static int getBattleItemCount(boolean isSkillcd) {
		// Counts the player's basicItems with type 0, the 8 bit of useBound set and requiredLevel
		// met; when isSkillcd is set, an item also needs every cooldown category in its cdcase to
		// be at zero.
		int count = 0;
		for (int i = 0; i < World.player.pd.basicItems.size(); i++) {
			GameItem tmp = (GameItem) World.player.pd.basicItems.elementAt(i);
			if (tmp.type == 0) {
				if ((tmp.useBound & 8) > 0) {
					if (World.player.pd.level >= tmp.requiredLevel) {
						if (isSkillcd) {
							if (checkSkillCyc(tmp.cdcase))
								count++;
						} else {
							count++;
						}
					}
				}
			}
		}
		return count;
	}

	// 检测技能是否ok
	public static boolean checkSkillCyc(byte[] cdcase) {
		// True when every in-range category listed is at zero; a null cdcase gives true,
		// out-of-range entries are ignored, and the scan stops at the first pending counter.
		boolean cycOver = true;
		if (cdcase != null) {
			for (int i = 0; i < cdcase.length; i++) {
				int c = cdcase[i];
				if (c < 0 || c >= skillCyc.length) {
					continue;
				}
				if (skillCyc[c] > 0) {
					cycOver = false;
					break;
				}
			}
		}
		return cycOver;
	}

	// 技能cd轮数递减
	public static void skillCyc() {
		// Lowers each positive counter by one, so no counter goes below zero; a null array is a
		// no-op.
		if (skillCyc != null) {
			for (int i = 0; i < skillCyc.length; i++) {
				if (skillCyc[i] > 0)
					skillCyc[i]--;
			}
		}
	}

	public byte[] getFrameSequence(int type, int dir) {
		// The returned slot may be null when the stream gave it no frames.
		return getFrameSequence(dir)[type];
	}

	public byte[][] getFrameSequence(int dir) {
		// Only dir 2 selects the left set; every other value selects the right set.
		return dir == 2 ? frameSequence_left : frameSequence_right;
	}

	public int getAlign(int type, int dir) {
		return dir == 2 ? leftAlign[type] : rightAlign[type];
	}

	public int[] getHVAlign(int type, int dir) {
		int align = getAlign(type, dir);
		// The second value is masked but not shifted; for example align 0x25 gives {5, 0x20}.
		return new int[] { align & 0xf, align & 0xf0 };
	}

	public String getDialog() {
		// Runs the request first, so the first call returns the loading placeholder whenever a
		// request was sent.
		requestDialogue();
		return dialogue;
	}

	/**
	 * Per-level indices into skillBuffEffect, filled only for buff skills.
	 */
	public short[][] buff_effect;

	/** 根据技能id和等级从缓存获取技能说明 **/
	public static String searchDesc(int id, int level) {
		String s;
		// Fast path on the last-used slot, then a full scan; a hit moves sDescPointer to that
		// slot, so the next addDesc writes into the slot after it. A miss returns null.
		if (id == sDescKeys[sDescPointer][0]
				&& level == sDescKeys[sDescPointer][1]) {
			s = sDescCache[sDescPointer];
			return s;
		}
		s = null;

		for (int i = 0; i < SDESC_SIZE; i++) {
			if (id == sDescKeys[i][0] && level == sDescKeys[i][1]) {
				s = sDescCache[i];
				sDescPointer = i;
				break;
			}
		}

		return s;
	}

	/** 缓存技能说明 **/
	public static void addDesc(int id, int level, String Desc) {
		// Advances before writing and wraps at SDESC_SIZE; for example pointer 4 moves to 0.
		sDescPointer++;
		if (sDescPointer == SDESC_SIZE)
			sDescPointer = 0;
		sDescKeys[sDescPointer][0] = id;
		sDescKeys[sDescPointer][1] = level;
		sDescCache[sDescPointer] = Desc;
	}

	/** 根据技能id和等级获取技能说明 **/
	public static String getDesc(int id, int level) {
		String ret;

		// Nothing here stores the result with addDesc. On a miss it returns sDesc, which is the
		// placeholder if a request went out and otherwise whatever sDesc last held.
		ret = searchDesc(id, level);
		if (ret == null) {
			requestDesc(id, level);
			ret = sDesc;
		}

		return ret;
	}

	/** 向服务端请求技能desc **/
	public static void requestDesc(int id, int level) {
		int serial;

		// World.isTaskSkillRequest is cleared only when a request is about to be sent. A serial of
		// -1 means nothing was sent: nothing is recorded and a later call tries again.
		if (!request_desc) {
			World.isTaskSkillRequest = false;
			serial = World.sendRequest((short) 101, new Object[] {
					new Byte(GameState.DESCTYPE_SKILL_DESC), // action
					new Integer(id), // id
					new Integer(level), // level
					new Byte((byte) 2), }, false, false);

			if (serial != -1) {
				sDesc = "正在读取技能信息...";
				requestDescMap.put(new Integer(serial), new Integer(
						(id << 8) + level));
				request_desc = true;
			}
		}
	}

	/**
	 * Same flow as requestDesc, but guarded per instance and keyed to this Skill.
	 */
	private void requestDialogue() {
		int serial;

		if (!request_dialogue) {
			serial = World.sendRequest((short) 101, new Object[] {
					new Byte(GameState.DESCTYPE_SKILL_DIALOG), // action
					new Integer(id), // id
					new Integer(level), // level
					new Byte((byte) 2), }, false, false);

			if (serial != -1) {
				dialogue = "正在读取技能对白...";
				requestDialogueMap.put(new Integer(serial), this);
				request_dialogue = true;
			}
		}
	}

	public static int getSkillFromDescRequest(int serial) {
		// Removing the entry means each serial resolves once; the serial must be one recorded by
		// requestDesc and not yet consumed. For levels below 256, the id is value >> 8 and the
		// level is value & 0xff.
		return ((Integer) requestDescMap.remove(new Integer(serial))).intValue();
	}

	public static Skill getSkillFromDialogueRequest(int serial) {
		// Returns null for a serial that was never recorded or was already consumed.
		return (Skill) requestDialogueMap.remove(new Integer(serial));
	}

}
