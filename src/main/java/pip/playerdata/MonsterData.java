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
		type = 1;
		level = dis.readShort();
		//vit
		attributes[2] = dis.readShort();
		//str
		attributes[1] = dis.readShort();
		//int
		attributes[4] = dis.readShort();
		//agi
		attributes[3] = dis.readShort();
		//spirit
		attributes[5] = dis.readShort();
		// a negative level is relative to the player's level
		if(level < 0)
		{
			// For example, with the player at level 30 and a stored level of -5, the level becomes
			// 75. Each primary stat then gains 4 + 75*2 = 154.
			level = (short)(50 + World.player.pd.level + level);
			int d = 4 + level * 2;
			attributes[2] += d;
			attributes[1] += d;
			attributes[4] += d;
			attributes[3] += d;
			attributes[5] += d;			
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
		attributes[6] = ret;
		//patkmax
		attributes[27] = ret;
		//matk
		tmpShort = dis.readShort();
		//matkmin
		attributes[7] = tmpShort;
		//matkmax
		attributes[28] = tmpShort;
		//patkadd
		attributes[8] = dis.readShort();
		//matkadd
		attributes[9] = dis.readShort();
		//pdef
		attributes[10] = dis.readShort();
		//reserved
		attributes[18] = dis.readShort();
		attributes[19] = dis.readShort();
		attributes[20] = dis.readShort();
		attributes[21] = dis.readShort();
		attributes[22] = dis.readShort();
		//hpadd
		attributes[12] = dis.readShort();
		int hp = dis.readInt();
		int mp = dis.readInt();
		attrAddValue[13] = hp;//hpmax
		attrAddValue[14] = mp;//mpmax
		//phit
		attributes[15] = dis.readShort();
		//pavr
		attributes[16] = dis.readShort();
		//cri
		attributes[17] = dis.readShort();
		// These replace the hit, avoid and crit values read just above with the base values for
		// the career; career 3 has no base values and keeps those read.
		if (career < AVR_BASE.length) {
			attributes[16] = AVR_BASE[career];
			attributes[17] = CRI_BASE[career];
			attributes[15] = HIT_BASE[career];
		}
		initBattleData();
		dis.readByte();
		// The monster starts at full HP and MP; this must run after initBattleData has set the
		// maximums.
		attributes[23] = getAttribute(13);
		attributes[24] = getAttribute(14);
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
