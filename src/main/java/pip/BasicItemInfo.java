/*
 * Holds one item's basic stats and its list of buff effects.
 */
package pip;

import java.util.Vector;

public class BasicItemInfo {

    public byte id;
    public byte type;
    public int price;
    public String name;
   public int hpInc;
    public int mpInc;
    public short requiredLevel;
    public Vector itemEffect = new Vector();
    public void clearBuffEffect() {
        itemEffect.removeAllElements();
    }

    public void addBuffEffect(int skillid, short skilllevel, byte hitrate, byte hasbuff, int buffid, byte level, byte attachprob, byte target) {
        // Each effect is an int array of eight values, in the same order as the parameters.
        itemEffect.addElement(new int[]{skillid, skilllevel, hitrate, hasbuff, buffid, level, attachprob, target});
    }
}
