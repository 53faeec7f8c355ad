// Stand-in for NexusDialog written for this project: an activity showing the form its subclass builds in initForm.
package com.github.dkharrat.nexusdialog;

import android.app.Activity;
import android.os.Bundle;

public abstract class FormActivity extends Activity {
    private FormController formController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formController = new FormController(this);
        formController.show(this::initForm);
    }

    public abstract void initForm(FormController controller);

    public FormController getFormController() {
        return formController;
    }
}
