/*
 * Holds one step of a task: either fixed text, or a monster or item target with current and
 * required counts. requestDetail sends request 101 for the target's name and parks the step in a
 * static map keyed by the request serial. getInfoFromRequestMap takes the step back out by that
 * serial, and toString renders the step with its progress.
 */
package pip;

import java.util.Hashtable;

/**
 *
 * 任务步骤信息类
 *
 *
 **/
public class TaskStepInfo {
    
    /** 任务完成条件类型 - 默认类型 */
    public static final byte TASK_FINISH_TYPE_DEFAULT = 0;

    /** 任务完成条件类型 - 怪物 */
    public static final byte TASK_FINISH_TYPE_MONSTER = 1;

    /** 任务完成条件类型 - 物品 */
    public static final byte TASK_FINISH_TYPE_ITEM = 2;
    
    /** 任务完成条件 */
    public byte type;

    /** 任务完成id，用于请求 */
    public int id;

    /** 步骤信息描述 */
    public String info;

    /** 任务完成的次数 */
    public int currCount;

    /** 任务需要的次数 */
    public int reqCount;

    /** 步骤是否完成 */
    public boolean finish;

    /** 请求序号到步骤信息的映射 */
    public static Hashtable requestDescMap = new Hashtable();

    public TaskStepInfo(String info) {
        this.type = TASK_FINISH_TYPE_DEFAULT;
        this.info = info;
    }

    public TaskStepInfo(byte type, int id) {
        this.type = type;
        this.id = id;
    }

    /**
     * Monster steps ask for a monster name, and all other types ask for an item name. If the send
     * returns serial -1, info is left unchanged and nothing is stored.
     */
    public void requestDetail() {

        byte segType = GameState.DESCTYPE_ITEM_NAME;
        if (type == TASK_FINISH_TYPE_MONSTER) {
            segType = GameState.DESCTYPE_MONSTER_NAME;
        }
        int serial = World.sendRequest(
                (short) 101,
                new Object[] {new Byte(segType),
                new Integer(id),
                new Integer(0),
                new Byte((byte) 2)},
                false, false);

        if (serial != -1) {
            info = "读取中...";
            requestDescMap.put(new Integer(serial), this);
        }

    }

    /**
     * For item steps, currCount is refreshed from the player's item count on every call. Example:
     * with currCount 3 and reqCount 5, an unfinished step gives info + "(3/5)" and a finished one
     * gives info + "(3/5 完成)".
     */
    public String toString() {
        if (type == TASK_FINISH_TYPE_ITEM){
            currCount = World.player.pd.getItemCount(id);
        }
        
        String ret;
        if(type == TASK_FINISH_TYPE_DEFAULT){
            ret = info;
            if (finish) {
                ret += "(完成)";
            }
        }
        else{
            ret = info;
            if (finish) {
                ret += "(" + currCount + "/" + reqCount + ""+" 完成)";
            } else {
                ret += "(" + currCount + "/" + reqCount + ")";
            }
        }        

        return ret;
    }

    /**
     * Removes the entry, so each serial yields its step once; an unknown serial gives null.
     */
    public static TaskStepInfo getInfoFromRequestMap(int serial) {
        return (TaskStepInfo) requestDescMap.remove(new Integer(serial));
    }

    /**
     * Default steps compare by info text, which requires the other step's info to be non-null.
     * Other steps compare by id alone, ignoring type.
     */
    public boolean equals(Object obj) {
        if (obj instanceof TaskStepInfo) {
            TaskStepInfo tsi = (TaskStepInfo) obj;
            if(type == TASK_FINISH_TYPE_DEFAULT){
                return tsi.info.equals(info);
            }
            else{
                return tsi.id == id;
            }
        }
        return false;
    }
}
