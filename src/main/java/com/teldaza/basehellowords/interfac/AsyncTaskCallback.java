package com.teldaza.basehellowords.interfac;

/**
 * @Description 异步任务的回调接口 回调的作用是为了在异步任务执行完成后，进行一些操作。
 */

public interface AsyncTaskCallback
{

	/**
	 * 异步任务结束时的回调
	 * 
	 * @param taskId 区别不同的异步任务的id
	 * @param result 异步任务执行的结果
	 * @param data 异步任务返回的数据
	 */

	public void taskFinished(int taskId, Integer result,Object data);

}
