// Stand-in for NexusDialog written for this project: a form's sections and model; builds the form's views and shows each model change in its field.
package com.github.dkharrat.nexusdialog;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.github.dkharrat.nexusdialog.controllers.FormElementController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class FormController {
    private final Activity activity;
    private final FormModel model = new FormModel();
    private final List<FormSectionController> sections = new ArrayList<>();

    FormController(Activity activity) {
        this.activity = activity;
        model.addPropertyChangeListener(event -> {
            for (FormSectionController section : sections) {
                for (FormElementController element : section.getElements()) {
                    if (element.getName().equals(event.getPropertyName())) element.refresh();
                }
            }
        });
    }

    public FormModel getModel() {
        return model;
    }

    public void addSection(FormSectionController section) {
        sections.add(section);
    }

    /** Lets init fill the form, then shows it as the activity's content. */
    void show(Consumer<FormController> init) {
        init.accept(this);
        activity.setContentView(createFormView());
    }

    private View createFormView() {
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        for (FormSectionController section : sections) container.addView(section.createView(model));
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(container);
        return scrollView;
    }
}
