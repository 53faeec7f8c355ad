// Stand-in for QMBForm written for this project: told when the user taps a form row.
package com.quemb.qmbform;

import com.quemb.qmbform.descriptor.FormItemDescriptor;

public interface OnFormRowClickListener {
    void onFormRowClick(FormItemDescriptor itemDescriptor);
}
