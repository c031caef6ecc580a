package pip.playerdata;

import java.io.DataInputStream;
import java.io.IOException;

import pip.World;

/**
 * Monster stats read from the server stream. The order of the reads must match the stream layout.
 */
public class MonsterData extends BaseData {
	public short imageID;
	public byte mgid;

	public MonsterData() {
	}

	public void initMonster(DataInputStream dis) throws IOException
	{
		imageID = dis.readShort();
		name = dis.readUTF();
		byte flag = dis.readByte();
		// Bits 2 and 3 of the flag hold the career, which ranges from 0 to 3. The base tables hold
		// only 0 to 2.
		career = (byte)(flag >> 2 & 3);
		type = TYPE_MONSTER;
		level = dis.readShort();
		//vit
		attributes[ATTR_VIT] = dis.readShort();
		//str
		attributes[ATTR_STR] = dis.readShort();
		//int
		attributes[ATTR_INT] = dis.readShort();
		//agi
		attributes[ATTR_AGI] = dis.readShort();
		//spirit
		attributes[ATTR_SPI] = dis.readShort();
		// a negative level is relative to the player's level
		if(level < 0)
		{
			// For example, with the player at level 30 and a stored level of -5, the level becomes
			// 75. Each primary stat then gains 4 + 75*2 = 154.
			level = (short)(50 + World.player.pd.level + level);
			int d = 4 + level * 2;
			attributes[ATTR_VIT] += d;
			attributes[ATTR_STR] += d;
			attributes[ATTR_INT] += d;
			attributes[ATTR_AGI] += d;
			attributes[ATTR_SPI] += d;			
		}
		int ret;
		if(level < 5)
		{
			ret = 20 + level * 5;
			
		} else
		{
			// For level 5, this gives 25 + sqrt(700) = 25 + 26 = 51.
			ret = level * 5 + (int)sqrt(level * 500 - 1800);
		}
		//patk add
		short tmpShort = dis.readShort();
		ret += tmpShort;
		//patkmin
		attributes[ATTR_PATK_MIN] = ret;
		//patkmax
		attributes[ATTR_PATK_MAX] = ret;
		//matk
		tmpShort = dis.readShort();
		//matkmin
		attributes[ATTR_MATK_MIN] = tmpShort;
		//matkmax
		attributes[ATTR_MATK_MAX] = tmpShort;
		//patkadd
		attributes[ATTR_PATKADD] = dis.readShort();
		//matkadd
		attributes[ATTR_MATKADD] = dis.readShort();
		//pdef
		attributes[ATTR_PDEF] = dis.readShort();
		//reserved
		attributes[ATTR_RESERVED_1] = dis.readShort();
		attributes[ATTR_RESERVED_2] = dis.readShort();
		attributes[ATTR_RESERVED_3] = dis.readShort();
		attributes[ATTR_RESERVED_4] = dis.readShort();
		attributes[ATTR_RESERVED_5] = dis.readShort();
		//hpadd
		attributes[ATTR_HELTHADD] = dis.readShort();
		int hp = dis.readInt();
		int mp = dis.readInt();
		attrAddValue[ATTR_HPMAX] = hp;//hpmax
		attrAddValue[ATTR_MPMAX] = mp;//mpmax
		//phit
		attributes[ATTR_PHIT] = dis.readShort();
		//pavr
		attributes[ATTR_PAVR] = dis.readShort();
		//cri
		attributes[ATTR_CRI] = dis.readShort();
		// These replace the hit, avoid and crit values read just above with the base values for
		// the career; career 3 has no base values and keeps those read.
		if (career < AVR_BASE.length) {
			attributes[ATTR_PAVR] = AVR_BASE[career];
			attributes[ATTR_CRI] = CRI_BASE[career];
			attributes[ATTR_PHIT] = HIT_BASE[career];
		}
		initBattleData();
		dis.readByte();
		// The monster starts at full HP and MP; this must run after initBattleData has set the
		// maximums.
		attributes[ATTR_HP] = getAttribute(ATTR_HPMAX);
		attributes[ATTR_MP] = getAttribute(ATTR_MPMAX);
		int skillnum = dis.readByte();
		dis.skip(skillnum * 3);
	}

	/**
	 * Integer square root by bit-by-bit digit extraction, rounded down; for example, sqrt(700) =
	 * 26. A negative input returns 0.
	 */
	public static final long sqrt(long num) {
		if (num < 0)
			return 0;
		long answer = 0;
		for (long a = 1L << 62; a > 0; a >>= 2)
			if (num >= answer + a) {
				num -= answer + a;
				answer = (answer >> 1) + a;
			} else {
				answer >>= 1;
			}

		return answer;
	}
}
