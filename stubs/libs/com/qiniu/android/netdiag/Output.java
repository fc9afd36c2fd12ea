// Stand-in for qiniu android-netdiag Output: receives the progress lines of a diagnosis.
package com.qiniu.android.netdiag;

public interface Output {
    void write(String line);
}
