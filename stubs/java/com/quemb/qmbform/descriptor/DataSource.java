// Stand-in for QMBForm written for this project: supplies a picker row's choices when it opens.
package com.quemb.qmbform.descriptor;

public interface DataSource {
    void loadData(DataSourceListener listener);
}
