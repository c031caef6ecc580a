/*
 * Holds one NPC task and its state, fetches its description on demand and defines an ordering for
 * task lists. requestDesc sends request 88 with the task id, shows a placeholder text and stores
 * the object in the static map under the returned serial. getItemFromRequestMap removes and
 * returns that entry, so each serial resolves once.
 */
package pip;

import java.util.Hashtable;
import java.util.Vector;

public class NpcTaskInfo {

	public static final byte TASK_STATE_DOING = 1;
	public static final byte TASK_STATE_LEVEL = 0;
	public static final byte TASK_STATE_ASSIGN = 2;
	public static final byte TASK_STATE_FINISH = 3;
	public static final byte TASK_STATE_NONE = -1;
	
	// Pending description requests, keyed by request serial
	public static Hashtable requestDescMap = new Hashtable();
	public int npcId;
	public short taskId;
	public byte taskState;
	public String taskTitle;
	public String taskDesc;
	public String[] taskPoints;
	public short level;
	
	public boolean sendFinishStr = true;
	public boolean isRepeat = false;
	public Vector taskStepInfo = new Vector();
	
	public NpcTaskInfo(){}
	
	public NpcTaskInfo(int  npcId , short taskId  , byte  taskState,String  taskTitle)
	{
		this.npcId = npcId;
		this.taskId = taskId;
		this.taskState = taskState;
		this.taskTitle = taskTitle;
	}
	
	public void requestDesc()
	{
		// Hashtable.contains checks values with equals, which compares only taskId, so a second
		// request for the same task id is skipped while one is pending.
		if(!requestDescMap.contains(this))
		{
			int serial = World.sendRequest((short)88, new Object[]{new Short(taskId)}, false, false);
			// A serial of -1 leaves the description untouched and records nothing.
			if(serial!=-1)
			{
				taskDesc = "读取中...";
				requestDescMap.put(new Integer(serial), this);
			}			
		}
	}
	
	public boolean equals(Object obj)
	{
		boolean ret = false;
		if(obj instanceof NpcTaskInfo)
		{
			NpcTaskInfo o = (NpcTaskInfo)obj;
			if(o.taskId == taskId)
				ret = true;
			else
				ret = false;
		}
		return ret;
	}
	
	/**
	 * Assigned tasks come first, ordered by taskId; the rest follow by state descending, so FINISH
	 * (3) precedes DOING (1), and then by taskId. A non-task argument gives -1.
	 */
	public int compareTo(Object obj) 
	{
		int i = -1;
		if (obj instanceof NpcTaskInfo) 
		{
			NpcTaskInfo nti = (NpcTaskInfo) obj;
			if(this.taskState == NpcTaskInfo.TASK_STATE_ASSIGN)
			{
				
				if(nti.taskState == NpcTaskInfo.TASK_STATE_ASSIGN)
				{
					i = this.taskId - (nti).taskId;
				}
			}
			else
			{
				if(nti.taskState == NpcTaskInfo.TASK_STATE_ASSIGN)
				{
					i = 1;
				}
				else
				{
					if(this.taskState == nti.taskState)
					{
						i = this.taskId - (nti).taskId;
					}
					else
					{
						i = nti.taskState - this.taskState;
					}				
				}								
			}
			
		}
		
		return i;
	}
	
	public static NpcTaskInfo getItemFromRequestMap(int serial)
	{
		
		return (NpcTaskInfo) requestDescMap.remove(new Integer(serial));
	}
	
	
	
}
