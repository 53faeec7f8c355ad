// Stand-in for QMBForm written for this project: shows a FormDescriptor's sections and rows as views in a ListView and passes the rows' events to the form's and its own listeners.
package com.quemb.qmbform;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowChangeListener;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.view.Cell;
import com.quemb.qmbform.view.FormEditTextInlineFieldCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FormManager {
    private static final List<String> TEXT_TYPES = Arrays.asList("textInline", "textView", "passwordInline", "integer", "integerInline", "numberInline");

    private FormDescriptor formDescriptor;
    private Context context;
    private OnFormRowValueChangedListener onFormRowValueChangedListener;
    private OnFormRowClickListener onFormRowClickListener;
    private OnFormRowChangeListener onFormRowChangeListener;
    private final List<View> views = new ArrayList<>();

    // Each row keeps its own view, so a typed field keeps its text and focus; the list recycles none.
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object getItem(int position) {
            return views.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return views.get(position);
        }
    };

    private final OnFormRowValueChangedListener valueDispatch = (row, oldValue, newValue) -> {
        OnFormRowValueChangedListener formListener = formDescriptor.getOnFormRowValueChangedListener();
        if (formListener != null) formListener.onValueChanged(row, oldValue, newValue);
        if (onFormRowValueChangedListener != null) onFormRowValueChangedListener.onValueChanged(row, oldValue, newValue);
    };

    private final OnFormRowClickListener clickDispatch = item -> {
        if (onFormRowClickListener != null) onFormRowClickListener.onFormRowClick(item);
    };

    public void setup(FormDescriptor formDescriptor, ListView listView, Context context) {
        this.formDescriptor = formDescriptor;
        this.context = context;
        formDescriptor.setOnFormRowChangeListener(new OnFormRowChangeListener() {
            @Override
            public void onRowAdded(RowDescriptor row, SectionDescriptor section) {
                if (onFormRowChangeListener != null) onFormRowChangeListener.onRowAdded(row, section);
                updateRows();
            }

            @Override
            public void onRowRemoved(RowDescriptor row, SectionDescriptor section) {
                if (onFormRowChangeListener != null) onFormRowChangeListener.onRowRemoved(row, section);
                updateRows();
            }

            @Override
            public void onRowChanged(RowDescriptor row, SectionDescriptor section) {
                if (onFormRowChangeListener != null) onFormRowChangeListener.onRowChanged(row, section);
            }
        });
        listView.setItemsCanFocus(true);
        updateRows();
        listView.setAdapter(adapter);
    }

    /** Lists the form's current sections and rows again and shows each row's current value. */
    public void updateRows() {
        views.clear();
        for (SectionDescriptor section : formDescriptor.getSections()) {
            if (section.getTitle() != null) {
                TextView header = new TextView(context);
                int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
                header.setPadding(pad, pad, pad, pad / 3);
                header.setTypeface(Typeface.DEFAULT_BOLD);
                header.setText(section.getTitle());
                views.add(header);
            }
            for (RowDescriptor row : section.getRows()) {
                if (row.getCell() == null) {
                    // This stub chooses between just two cell classes, an edit field for the six
                    // text types and the plain Cell for the rest, whereas QMBForm picks a cell
                    // class for each row type.
                    row.setCell(TEXT_TYPES.contains(row.getRowType())
                            ? new FormEditTextInlineFieldCell(context, row, valueDispatch, clickDispatch)
                            : new Cell(context, row, valueDispatch, clickDispatch));
                }
                row.getCell().update();
                views.add(row.getCell());
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void setOnFormRowValueChangedListener(OnFormRowValueChangedListener listener) {
        onFormRowValueChangedListener = listener;
    }

    public void setOnFormRowClickListener(OnFormRowClickListener listener) {
        onFormRowClickListener = listener;
    }

    public void setOnFormRowChangeListener(OnFormRowChangeListener listener) {
        onFormRowChangeListener = listener;
    }
}
