// Stand-in for QMBForm written for this project: told when rows are added to or removed from a shown section, and when the user has finished changing a row.
package com.quemb.qmbform.descriptor;

public interface OnFormRowChangeListener {
    void onRowAdded(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor);

    void onRowRemoved(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor);

    void onRowChanged(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor);
}
