package cn.dorreza.library.common;

/**
 * 进度回调接口
 */
public interface ProgressListener {
    /**
     *  更新进度
     * @param current     当前进度
     * @param max         进度最大值
     */
    void onProgress(int current, int max);
    /**
     *  进度完成
     *
     */
    void onComplete();
}
