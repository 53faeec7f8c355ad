// Stand-in for NexusDialog written for this project: an AppCompat activity showing the form its subclass builds in initForm.
package com.github.dkharrat.nexusdialog;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class FormWithAppCompatActivity extends AppCompatActivity {
    private FormController formController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formController = new FormController(this);
        formController.show(this::initForm);
    }

    public abstract void initForm(FormController controller);

    public FormModel getModel() {
        return formController.getModel();
    }
}
