/*
 * Describes one task with an id, name and description and three nested holders: the diamond
 * reward, a done operate value and a progress operate value. All fields start at Java defaults, 0
 * for the int and null for the strings and holders, until setters fill them.
 */
package com.zenvivik.android.bean;

public class UnfinishedTask {

	private int taskid;
	private String name;
	private String description;
	private RewardsInfo rewardsinfo;

	private DoneInfo doneinfo;
	private ProgressInfo progressinfo;

	public int getTaskid() {
		return taskid;
	}

	public void setTaskid(int taskid) {
		this.taskid = taskid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public RewardsInfo getRewardsinfo() {
		return rewardsinfo;
	}

	public void setRewardsinfo(RewardsInfo rewardsinfo) {
		this.rewardsinfo = rewardsinfo;
	}

	public DoneInfo getDoneinfo() {
		return doneinfo;
	}

	public void setDoneinfo(DoneInfo doneinfo) {
		this.doneinfo = doneinfo;
	}

	public ProgressInfo getProgressinfo() {
		return progressinfo;
	}

	public void setProgressinfo(ProgressInfo progressinfo) {
		this.progressinfo = progressinfo;
	}

	/**
	 * The holder classes are inner, not static, so creating one outside this class needs an
	 * enclosing instance, as in task.new RewardsInfo().
	 */
	public class RewardsInfo{
		int diamond;

		public int getDiamond() {
			return diamond;
		}

		public void setDiamond(int diamond) {
			this.diamond = diamond;
		}
	}

	public class DoneInfo{
		int operatevalue;

		public int getOperatevalue() {
			return operatevalue;
		}

		public void setOperatevalue(int operatevalue) {
			this.operatevalue = operatevalue;
		}
	}

	/**
	 * Same shape as DoneInfo, yet a separate type, so one cannot be assigned where the other is
	 * expected.
	 */
	public class ProgressInfo{
		int operatevalue;

		public int getOperatevalue() {
			return operatevalue;
		}

		public void setOperatevalue(int operatevalue) {
			this.operatevalue = operatevalue;
		}
	}

}
