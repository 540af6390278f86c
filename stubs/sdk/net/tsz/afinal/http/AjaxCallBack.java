// Stand-in for afinal's AjaxCallBack: the result callbacks FinalHttp calls on the main thread.
package net.tsz.afinal.http;

/**
 * Lacks afinal's onStart and onLoading progress callbacks.
 */
public abstract class AjaxCallBack<T> {
	public void onSuccess(T t) {
	}

	/**
	 * @param errorNo the HTTP status code, or 0 when no answer came
	 */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
