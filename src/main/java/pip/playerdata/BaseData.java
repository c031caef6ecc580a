/*
 * Holds a character's stats as parallel int arrays indexed by the ATTR_ ids. Base values live in
 * attributes, bonuses in the add arrays, and non-zero entries of attrValue override the result;
 * getAttribute(int, int) combines them. reCalculateAttributes rebuilds the bonuses: initEquipData
 * clears them, applies career bases and equipment, then passive skills through addPassiveAttr and
 * addBuffEffect. initBattleData then derives max HP/MP and clamps current HP/MP. recieveSkill must
 * run first for skills to count, since it fills skillTable and skillInfos from a stream.
 */
package pip.playerdata;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import pip.GameItem;
import pip.Skill;
import pip.StaticUtils;
import pip.World;
import pip.sprite.BaseSprite;

public class BaseData {

	/**
	 * These ids index every per-attribute array below; ATTR_LEVEL and ATTR_CAREER are answered by
	 * getAttribute(int) from the level and career fields instead.
	 */
	public static final byte ATTR_LEVEL = 0;
	public static final byte ATTR_STR = 1;
	public static final byte ATTR_VIT = 2;
	public static final byte ATTR_AGI = 3;
	public static final byte ATTR_INT = 4;
	public static final byte ATTR_SPI = 5;
	public static final byte ATTR_PATK_MIN = 6;
	public static final byte ATTR_MATK_MIN = 7;
	public static final byte ATTR_PATKADD = 8;
	public static final byte ATTR_MATKADD = 9;
	public static final byte ATTR_PDEF = 10;
	public static final byte ATTR_MDEF = 11;
	public static final byte ATTR_HELTHADD = 12;
	public static final byte ATTR_HPMAX = 13;
	public static final byte ATTR_MPMAX = 14;
	public static final byte ATTR_PHIT = 15;
	public static final byte ATTR_PAVR = 16;
	public static final byte ATTR_CRI = 17;
	public static final byte ATTR_RESERVED_1 = 18;
	public static final byte ATTR_RESERVED_2 = 19;
	public static final byte ATTR_RESERVED_3 = 20;
	public static final byte ATTR_RESERVED_4 = 21;
	public static final byte ATTR_RESERVED_5 = 22;
	public static final byte ATTR_HP = 23;
	public static final byte ATTR_MP = 24;
	public static final byte ATTR_MHIT = 25;
	public static final byte ATTR_MAVR = 26;
	public static final byte ATTR_PATK_MAX = 27;
	public static final byte ATTR_MATK_MAX = 28;
	public static final byte ATTR_ACTIONVALUE = 29;
	public static final byte ATTR_REVIGE = 30;
	public static final byte ATTR_MISSTIME = 31;
	public static final byte ATTR_HPWITMAX = 32;
	public static final byte ATTR_PSUB = 33;
	public static final byte ATTR_MSUB = 34;
	public static final byte ATTR_REBACK = 35;
	public static final byte ATTR_HPCUT = 36;
	public static final byte ATTR_GETBLOOD = 37;
	public static final byte ATTR_DEC_CRI = 38;
	public static final byte ATTR_CAREER = 60;
	public static final byte ATTR_COUNT = 38;
	/**
	 * Only TYPE_MONSTER changes behaviour in this class, selecting the monster formula in
	 * calcMaxHP.
	 */
	public static final byte TYPE_PLAYER = 0;
	public static final byte TYPE_MONSTER = 1;
	public static final byte TYPE_NET_PLAYER = 2;
	public static final byte TYPE_CART = 3;
	public static final byte TYPE_PET = 4;
	public byte type;
	public short level;
	public int exp;
	public short learnPoint;
	public int upLevelExp;
	public String name;
	public byte career;
	public byte sex;
	/**
	 * Base values per attribute; the flat bonus in attrAddValue and the percent bonus in
	 * attrAddPercent are applied on top by getAttribute.
	 */
	public int[] attributes;
	public int[] attrAddValue;
	public int[] attrAddPercent;
	/**
	 * Buff effects whose change method is non-zero accumulate here and in attrAddChangePercent
	 * rather than in the flat or percent bonus.
	 */
	public int[] attrAddChange;
	public int[] attrAddChangePercent;
	/**
	 * A non-zero entry replaces the computed value in getAttribute, so zero means no override.
	 */
	public int[] attrValue;
	public short[][] skillTableBackup;
	public short[][] playerSkills;
	/**
	 * Rows are filled by recieveSkill as the skill id, its level, then the two following per-skill
	 * bytes in stream order.
	 */
	public short[][] skillInfos;
	public GameItem playerEquips[];
	public GameItem playerEquipsBackup[];
	public int id;
	public static int skillCdcaseNum;

	public BaseData() {
		attributes = new int[ATTR_COUNT];
		attrAddValue = new int[ATTR_COUNT];
		attrAddPercent = new int[ATTR_COUNT];
		attrAddChange = new int[ATTR_COUNT];
		attrAddChangePercent = new int[ATTR_COUNT];
		attrValue = new int[ATTR_COUNT];
		// Twelve slots, each checked by initEquipData.
		playerEquips = new GameItem[12];
		buffs = new int[3][5];
		buffsTimer = new int[3][5];
		buffs_size = (new int[] { 0, 0, 0 });
		skillTable = new Hashtable();
	}

	BaseSprite sprite;
	/**
	 * These tables are indexed by career, so initEquipData needs career 0 to 2.
	 */
	public static int AVR_BASE[] = { 5, 10, 8 };
	public static int CRI_BASE[] = { 10, 15, 10 };
	public static int HIT_BASE[] = { 97, 100, 103 };
	public static int PATK_BASE[] = { 20, 30, 26 };
	public static int PDEF_BASE[] = { 15, 10, 5 };
	public static int MATK_BASE[] = { 0, 0, 20 };
	public static int MDEF_BASE[] = { 5, 8, 15 };
	public static final int BUFF_TYPE_BUFF = 0;
	public static final int BUFF_TYPE_DEBUFF = 1;
	public static final int BUFF_TYPE_HIDEBUFF = 2;
	public static final int BUFF_SHRINK_LIMIT = 7;
	public static final int BUFF_SLOT_INC = 5;
	public static final int BUFF_EXTEND_LIMIT = 1;
	public static final int BUFF_IDX_ID = 0;
	public static final int BUFF_IDX_OVERLIMIT = 1;
	public static final int BUFF_IDX_LEVEL = 2;
	public static final int BUFFTIMER_IDX_TIME = 0;
	public static final int BUFFTIMER_IDX_OVERCOUNT = 1;
	public static final int BUFFTIMER_IDX_ACTIVEROUND = 2;
	public static final int BUFFTIMER_IDX_UNIT = 3;
	public int buffs[][];
	public int buffsTimer[][];
	public int buffs_size[];
	public Hashtable skillTable;
	public static final String ATTR_TEXT[] = { "\u7EA7\u522B", "\u529B", "\u8010", "\u654F",
			"\u667A", "\u7CBE", "\u7269\u7406\u653B\u51FB", "\u6CD5\u653B", "\u4F24\u5BB3", "\u6CD5\u4F24",
			"\u62A4\u7532", "\u6CD5\u9632", "\u6CBB\u7597\u6548\u679C", "\u4F53\u529B\u4E0A\u9650",
			"\u5185\u529B\u4E0A\u9650", "\u547D\u4E2D", "\u56DE\u907F", "\u66B4\u51FB", "\u9884\u75591",
			"\u9884\u75592", "\u9884\u75593", "\u9884\u75594", "\u9884\u75595", "\u4F53\u529B",
			"\u5185\u529B", "\u6CD5\u547D", "\u6CD5\u95EA", "\u7269\u7406\u653B\u51FB\u6700\u5927",
			"\u6CD5\u672F\u653B\u51FB\u6700\u5927", "\u884C\u52A8\u529B", "\u4ec7\u6068\u503c",
			"\u5931\u8bef\u6b21\u6570", "\u4f53\u529b\u53d8\u5316\u4f9d\u636e\u4f53\u529b\u4e0a\u9650",
			"\u7269\u7406\u51cf\u514d", "\u6cd5\u672f\u51cf\u514d", "\u53cd\u5c04", "\u52a0\u8840\u51cf\u514d",
			"\u5438\u8840", "\u514d\u7206" };

	/**
	 * The two-argument form handles any id below the array length; other ids at or past that
	 * length yield 0.
	 */
	public int getAttribute(int attrid)
	{
		int tmp = 0;
		if (attrid == ATTR_LEVEL)
			tmp = level;
		else
		if (attrid == ATTR_CAREER)
			tmp = career;
		else
		if (attrid < attrValue.length)
			tmp = getAttribute(attrid, 0);
		else
		switch (attrid) {
		default:
			break;
		}
		return tmp;
	}

	/**
	 * Without an override the result is (base + attrdebuff + flat bonus) * (100 + percent) / 100
	 * with integer division; base 50, flat 10, percent 20 gives 60 * 120 / 100 = 72.
	 */
	public int getAttribute(int attrid, int attrdebuff) {
		int tmp;
		if (attrValue[attrid] != 0){
			return attrValue[attrid] + attrdebuff;
		}
		tmp = attributes[attrid] + attrdebuff;
		// the max attack values share the bonuses of the min attack values
		if (attrid == ATTR_PATK_MAX) {
			attrid = ATTR_PATK_MIN;
		}
		if (attrid == ATTR_MATK_MAX) {
			attrid = ATTR_MATK_MIN;
		}
		tmp += attrAddValue[attrid];
		tmp = tmp * (attrAddPercent[attrid] + 100) / 100;
		return tmp;
	}

	/**
	 * The delta goes into the base value; only an upper clamp is applied, so a large negative
	 * delta can leave HP below zero.
	 */
	public void addHp(int deltaHP) {
		attributes[ATTR_HP] += deltaHP;
		if (getAttribute(ATTR_HP) > getAttribute(ATTR_HPMAX)) {
			deltaHP = getAttribute(ATTR_HPMAX);
			// Inverts the getAttribute formula so the effective HP lands on the max: max 200,
			// percent 25, flat 10 gives 200 * 100 / 125 - 10 = 150, and (150 + 10) * 125 / 100 =
			// 200.
			deltaHP = deltaHP * 100 / (100 + attrAddPercent[ATTR_HP]);
			deltaHP -= attrAddValue[ATTR_HP];
			attributes[ATTR_HP] = deltaHP;
		}
	}

	public void addMp(int deltaMP) {
		attributes[ATTR_MP] += deltaMP;
		if (getAttribute(ATTR_MP) > getAttribute(ATTR_MPMAX)) {
			deltaMP = getAttribute(ATTR_MPMAX);
			deltaMP = deltaMP * 100 / (100 + attrAddPercent[ATTR_MP]);
			deltaMP -= attrAddValue[ATTR_MP];
			attributes[ATTR_MP] = deltaMP;
		}
	}

	/**
	 * Uses effective VIT and the other stats, so bonuses must be built before this runs.
	 */
	public int calcMaxHP() {
		int ret;
		if (type == TYPE_MONSTER) {
			// Level 10 with VIT 20 gives (50 + 20) * 10 / 9 = 77, plus 140, minus 11, for 206.
			ret = (level * 5 + 20) * level / 9 + getAttribute(ATTR_VIT) * 7 - 11;
		} else {
			ret = StaticUtils.calculateMaxHp(career, getAttribute(ATTR_VIT), getAttribute(ATTR_AGI), getAttribute(ATTR_STR),
					getAttribute(ATTR_INT), getAttribute(ATTR_SPI), level);
		}
		return ret;
	}

	public int calcMaxMP() {
		return StaticUtils.calculateMaxMp(career, getAttribute(ATTR_VIT), getAttribute(ATTR_AGI), getAttribute(ATTR_STR),
				getAttribute(ATTR_INT), getAttribute(ATTR_SPI), level);
	}

	/**
	 * Bonuses must be rebuilt before the max values are derived from them, hence this order.
	 */
	public void reCalculateAttributes(boolean isPet) {
		initEquipData(isPet);
		initBattleData();
	}

	public void initEquipData(boolean isPet) {
		// Starts at 1 so the level entry is left alone; clearing first keeps repeated
		// recalculation from adding equipment twice.
		for (byte i = 1; i < ATTR_COUNT; i++) {
			attrAddValue[i] = 0;
			attrAddPercent[i] = 0;
			attrValue[i] = 0;
			attrAddChange[i] = 0;
			attrAddChangePercent[i] = 0;
		}
		// Attack and defense bases are reset from the career tables each time, discarding any
		// earlier equipment additions to them.
		attributes[ATTR_PATK_MIN] = PATK_BASE[career];
		attributes[ATTR_PATK_MAX] = PATK_BASE[career];
		attributes[ATTR_MATK_MIN] = MATK_BASE[career];
		attributes[ATTR_MATK_MAX] = MATK_BASE[career];
		attributes[ATTR_PDEF] = PDEF_BASE[career];
		attributes[ATTR_MDEF] = MDEF_BASE[career];

		for (int i = 0; i < playerEquips.length; i++) {
			GameItem tmp = playerEquips[i];
			// Pets are checked by level only, others by career and level too; only items passing
			// the check contribute.
			boolean equCanEqu = isPet ? StaticUtils.checkEquip(level, tmp) : StaticUtils.checkEquip(career, level, tmp);
			if (equCanEqu) {
				// Property ids 1 up to ATTR_COUNT - 1 map directly onto the flat bonus of the same
				// attribute.
				for (byte j = 1; j < ATTR_COUNT; j++) {
					attrAddValue[j] += tmp.getPropertiesValue(j);
				}
				attrAddValue[ATTR_PDEF] += tmp.getPropertiesValue((byte) 120);
				// Items of this equip type add to the base attack values, so percent bonuses later
				// scale them too.
				if (tmp.equipType == 7) {
					attributes[ATTR_PATK_MIN] += tmp.getPropertiesValue((byte) 122);
					attributes[ATTR_PATK_MAX] += tmp.getPropertiesValue((byte) 121);
					attributes[ATTR_MATK_MIN] += tmp.getPropertiesValue((byte) 126);
					attributes[ATTR_MATK_MAX] += tmp.getPropertiesValue((byte) 125);
				}
			}
		}
        // -1 applies every passive skill regardless of its buff type.
        addPassiveAttr(-1);
	}
    /**
     * Walks learned skills; for each passive skill whose buff type matches (or any when type is
     * -1), every active condition at the learned level whose first entry is 0 applies the level's
     * behaviour as a buff once, when its behaviour kind is 2. Does nothing before recieveSkill
     * sets skillInfos.
     */
    public void addPassiveAttr(int type){
        if(skillInfos != null)
        {
            for(int i = 0; i < skillInfos.length; i++)
            {
                Skill skill = getSkill(skillInfos[i][0]);
                if(skill == null || skill.type != Skill.SKILL_TYPE_PASSIVE || type != -1 && type != skill.buff_Info[3])
                    continue;
                // Learned levels are 1-based, so level 1 reads row 0.
                short activeids[] = skill.counter_activeCondition[skillInfos[i][1] - 1];
                for(int ci = 0; ci < activeids.length; ci++)
                {
                    short ae[] = (short[])Skill.skillActiveCondition.elementAt(activeids[ci]);
                    if(ae[0] == 0)
                    {
                        short bi[] = skill.counter_behaviorInfo[skillInfos[i][1] - 1];
                        if(bi[1] == 2)
                            addBuffEffect(bi[2], bi[3], 1);
                    }
                }

            }

        }
    }

/**
 * Applies each attribute-change effect of the skill at the given level, multiplied by roundCount;
 * other effect types are skipped and an unknown skill id does nothing.
 */
public void addBuffEffect(int tid,int level,int roundCount)
{
	Skill skill = getSkill(tid);
	if(skill == null)
		return;
	short effect[][] = Skill.getBuffEffect(skill,level);
	for(int i = 0; i < effect.length; i++)				
	switch(effect[i][Skill.EFF_PARAM_TYPE])
	{
	case Skill.BUFF_EFFECTTYPE_CHANGEATTR:
		short unit = effect[i][Skill.EFF_PARAM_ATTRUNIT];
		short addid = effect[i][Skill.EFF_PARAM_ATTR];
		short value = effect[i][Skill.EFF_PARAM_ATTRVALUE];
		short percent = effect[i][Skill.EFF_PARAM_CHANGEMETHOD];		
		switch(unit)
		{
		case 0:
			if(percent == 0)
			{
				attrAddValue[addid] += value * roundCount;
				// Lowering HP or MP lowers the base through addHp or addMp instead of the bonus,
				// so the loss stays when the bonuses are rebuilt.
				if(addid == ATTR_HP && value * roundCount < 0)
				{//hp
					attrAddValue[addid] -= value * roundCount;
					addHp(value * roundCount);
					continue;
				}
				if(addid == ATTR_MP && value * roundCount < 0)
				{//mp
					attrAddValue[addid] -= value * roundCount;
					addMp(value * roundCount);
					continue;
				}					
				// The bonus is already lowered above; this only pulls current HP back under the
				// new max.
				if(addid == ATTR_HPMAX && value * roundCount < 0)
				{//hpmax
					if(getAttribute(ATTR_HP) > getAttribute(ATTR_HPMAX))
						addHp(0);
					continue;
				}					
				if(addid == ATTR_MPMAX && value * roundCount < 0)
				{//mpmax
					if(getAttribute(ATTR_MP) > getAttribute(ATTR_MPMAX))
						addMp(0);
					continue;
				}				
			}
			else
			{
				// A non-zero change method routes the value away from the bonus used by
				// getAttribute.
				attrAddChange[addid] += value * roundCount;		
			}
			break;
		case 1:
			if(percent == 0)
			{
				attrAddPercent[addid] += value * roundCount;
				if(addid == ATTR_HPMAX && value * roundCount < 0)
				{//hpmax
					if(getAttribute(ATTR_HP) > getAttribute(ATTR_HPMAX))
						addHp(0);
					continue;
				}					
				if(addid == ATTR_MPMAX && value * roundCount < 0)
				{//mpmax
					if(getAttribute(ATTR_MP) > getAttribute(ATTR_MPMAX))
						addMp(0);
					continue;
				}				
			}
			else
			{
				attrAddChangePercent[addid] += value * roundCount;		
			}
			break;

		// An absolute value ignores roundCount and replaces any earlier override.
		case 2:
			attrValue[addid] = value;
			break;
		}		
		// Leaves only the switch, so the loop still goes on to the next effect.
		break;
	}

}
	/**
	 * Reads an optional skill definition block into skillTable and the shared static fields, then
	 * the playerSkills pairs, then per-skill entries; ids seen twice keep only their first entry.
	 */
	public void recieveSkill(DataInputStream dis)
			throws Exception {
		boolean hasSkillData = dis.readBoolean();
		if (hasSkillData) {
			// The version is read unsigned, giving 0 to 255.
			World.skill_version = dis.readByte() & 0xff;
			skillCdcaseNum = dis.readInt();
			int size = dis.readInt();

			byte skill[] = new byte[size];
			dis.readFully(skill);
			Skill.readSkill(skill, skillTable);
		}
		int skillNumber = 0;
		playerSkills = new short[skillNumber = dis.readShort()][2];
		for (int idx = 0; idx < skillNumber; idx++) {
			playerSkills[idx][0] = dis.readShort();
			playerSkills[idx][1] = dis.readShort();
		}

		int i = dis.readByte();
		short ids[] = new short[i];
		byte lvls[] = new byte[i];
		byte malvls[] = new byte[i];
		byte maxlvls[] = new byte[i];
		Vector have = new Vector();
		Vector cache = new Vector();
		for (int idx = 0; idx < i; idx++) {
			ids[idx] = dis.readShort();
			lvls[idx] = dis.readByte();
			maxlvls[idx] = dis.readByte();
			malvls[idx] = dis.readByte();
			// Integer equality compares values, so ids 1001, 1002, 1001 yield two rows holding the
			// first 1001 entry.
			if (!have.contains(new Integer(ids[idx]))) {
				have.addElement(new Integer(ids[idx]));
				cache.addElement(new Integer(idx));
			}
		}

		skillInfos = new short[cache.size()][4];
		for (int j = 0; j < cache.size(); j++) {
			int k = ((Integer) cache.elementAt(j)).intValue();
			skillInfos[j][0] = ids[k];
			skillInfos[j][1] = lvls[k];
			skillInfos[j][2] = maxlvls[k];
			skillInfos[j][3] = malvls[k];
		}

	}

	/**
	 * Returns four ints: slot 0 is always 0, slot 1 becomes 1 when rmp is below the skill's cost,
	 * and slots 2 and 3 carry selector values; ids not handled here return all zeros.
	 */
	public int[] getSkillInfo(int rmp, int skillid, int lvl) {
		int ret[] = new int[4];
		ret[0] = 0;
		ret[1] = 0;
		if (skillid == 1) {
			ret[2] = 4;
		} else if (skillid == 3) {
			ret[2] = 7;
		} else if (skillid == 4) {
			// Reads the current player's item in use, not this object's data.
			if (World.player.pd.useItem.bii.itemEffect.size() == 0) {
				ret[2] = 1;
			} else {
				int eft[] = (int[]) World.player.pd.useItem.bii.itemEffect.elementAt(0);
				if (eft[7] != 4 && eft[7] != 1)
				{
					ret[2] = 7;
					ret[3] = eft[7];
				} else
				{
					ret[2] = eft[7];
				}
			}
		} else
		if (skillid >= 1000) {
			Skill skill = getSkill(skillid );
			// Levels are 1-based; index 5 of the level row is compared with rmp.
			short skillInfo[] = skill.skillInfo[lvl - 1];
			int sp = skillInfo[5];
			ret[2] = 7;
			ret[3] = 7;
			// When the cost is too high the active info is not consulted, so both selectors stay
			// 7.
			if (rmp < sp)
				ret[1] = 1;
			else
			if (skill.active_Info != null) {
				int sel = skill.active_Info[1];
				switch (sel) {
				case 0:
				case 2:
				case 5:
				case 6:
					ret[3] = sel;
					break;
				case 1:
				case 3:
				case 4:
					ret[2] = sel;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns null for an id not loaded into skillTable.
	 */
	public Skill getSkill(int skillId) {
		return (Skill) skillTable.get(new Integer(skillId));
	}

	public void initBattleData() {
		attributes[ATTR_HPMAX] = calcMaxHP();
		attributes[ATTR_MPMAX] = calcMaxMP();
		// These clamp current HP and MP to the max values just set, so they must follow them.
		addHp(0);
		addMp(0);
		// Equal attack bounds are widened by a twentieth each way: 40 becomes 38 to 42, while
		// values under 20 give no spread.
		if (attributes[ATTR_PATK_MIN] == attributes[ATTR_PATK_MAX]) {
			int k = attributes[ATTR_PATK_MIN] / 20;
			attributes[ATTR_PATK_MIN] -= k;
			attributes[ATTR_PATK_MAX] += k;
		}
	}
}
