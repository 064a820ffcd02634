/*
 * Collects the first inputs of a new scenario and sends the user to the screen that builds its
 * audience. One BuildScenario object carries all the state. It is restored from saved state or the
 * intent, shown in the form, updated from the form on Continue, passed serialized to the next
 * screen, and replaced by the copy that screen returns. For all call, two requests run in
 * sequence, creating the audience and then adding the all-call, behind a dialog that cannot be
 * cancelled. Errors from either request go through handleError and leave the user here.
 */
package com.selnevia.coderednext.buildNewScenario;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.fragments.existingAudience.SavedAudiences;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.AllCall;
import com.selnevia.coderednext.objects.Audience;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Flag;
import com.selnevia.coderednext.objects.Scenario;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * First step of the scenario builder. It creates the BuildScenario and its Scenario (name,
 * emergency or general), records how the audience is chosen, and opens the screen for that choice:
 * NewScenarioMap, SavedAudiences or ContactGroupsActivity. For all call it creates the audience and
 * its all-call itself, then goes on to ContactGroupsActivity or MessageControlCenter.
 */
public class BuildNewScenarioActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The single state object passed between the builder screens. It is never null once
     * getBuildScenario has run.
     */
    private BuildScenario buildScenario;

    private EditText scenarioNameEditText;
    private RadioGroup scenarioTypeRadioGroup;
    private RadioButton emergencyRadioButton;
    private RadioButton generalRadioButton;
    private CheckBox mappingCheckBox;
    private CheckBox savedAudienceCheckBox;
    private CheckBox contactGroupsCheckBox;
    private CheckBox allCallCheckBox;

    private ProgressDialog progressDialog;
    /**
     * Blocks a second tap while the all-call audience is being created.
     */
    private boolean loading;

    /**
     * Built once in onCreate from the shared client, and every request on this screen goes through
     * it.
     */
    private APIInterface apiInterface;
    /**
     * Kept so that onDestroy and back can cancel a request still in flight.
     */
    private Call<Audience> createAudienceCallback;
    private Call<AllCall> addAllCallCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.build_new_scenario);

        // Must run before showBuildScenario below, which reads the build scenario.
        getBuildScenario(savedInstanceState);

        apiInterface = APIClient.getClient().create(APIInterface.class);

        scenarioNameEditText = findViewById(R.id.scenarioNameEditText);
        scenarioTypeRadioGroup = findViewById(R.id.scenarioTypeRadioGroup);
        emergencyRadioButton = findViewById(R.id.emergencyRadioButton);
        generalRadioButton = findViewById(R.id.generalRadioButton);
        mappingCheckBox = findViewById(R.id.mappingCheckBox);
        savedAudienceCheckBox = findViewById(R.id.savedAudienceCheckBox);
        contactGroupsCheckBox = findViewById(R.id.contactGroupsCheckBox);
        allCallCheckBox = findViewById(R.id.allCallCheckBox);
        Button continueButton = findViewById(R.id.continueButton);
        continueButton.setOnClickListener(this);

        // Emergency and general are offered as the account's flags allow. With only one of them
        // it is the type; with neither the row is hidden and the scenario is general.
        Flag flag = CodeNext.getInstance().getFlag();
        emergencyRadioButton.setVisibility(flag.emergency ? View.VISIBLE : View.GONE);
        generalRadioButton.setVisibility(flag.general ? View.VISIBLE : View.GONE);
        if (!flag.emergency && !flag.general) {
            scenarioTypeRadioGroup.setVisibility(View.GONE);
        }
        // Mapping needs the map feature and all call its own feature.
        mappingCheckBox.setVisibility(flag.map ? View.VISIBLE : View.GONE);
        allCallCheckBox.setVisibility(flag.allCall ? View.VISIBLE : View.GONE);

        // Runs before the checkbox listeners are attached, so restoring several checks does not
        // fire the mutual unchecking set up below.
        showBuildScenario();

        // A saved audience is a finished audience, so it excludes the other choices. Mapping and
        // all call each make a new audience, so only one of them is kept. Contact groups can be
        // added to a map or an all-call audience.
        savedAudienceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a check clears the other boxes. Each setChecked(false) fires that box's
                // listener, which does nothing for false, so the calls never loop.
                if (isChecked) {
                    mappingCheckBox.setChecked(false);
                    contactGroupsCheckBox.setChecked(false);
                    allCallCheckBox.setChecked(false);
                }
            }
        });
        mappingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    savedAudienceCheckBox.setChecked(false);
                    allCallCheckBox.setChecked(false);
                }
            }
        });
        contactGroupsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    savedAudienceCheckBox.setChecked(false);
                }
            }
        });
        allCallCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    savedAudienceCheckBox.setChecked(false);
                    mappingCheckBox.setChecked(false);
                }
            }
        });
    }

    /*
     * Get the build scenario from the saved instance state or from the intent. The home screen
     * starts this screen without extras, so a new BuildScenario is made then: nothing else creates
     * one.
     */
    private void getBuildScenario(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            buildScenario = (BuildScenario) savedInstanceState.getSerializable("BuildScenario");
        }
        if (buildScenario == null && getIntent().getExtras() != null) {
            buildScenario = (BuildScenario) getIntent().getExtras().getSerializable("Scenario");
        }
        if (buildScenario == null) {
            buildScenario = new BuildScenario();
        }
    }

    /**
     * Shows the scenario's name, type and audience choice, so the edits a child screen hands back
     * are what the user sees here.
     */
    private void showBuildScenario() {
        if (buildScenario.scenario != null) {
            scenarioNameEditText.setText(buildScenario.scenario.scenarioName);
        }
        Flag flag = CodeNext.getInstance().getFlag();
        // A stored choice wins. With none stored, the default is emergency only when general is
        // not allowed, so a new scenario with both allowed starts as general.
        boolean emergency = buildScenario.scenario != null && buildScenario.scenario.emergency != null
                ? buildScenario.scenario.emergency : !flag.general;
        // Falls back in this order: a wanted emergency that is allowed, then general if allowed,
        // then emergency if only that is allowed. With neither flag set, no button is checked.
        if (emergency && flag.emergency) {
            emergencyRadioButton.setChecked(true);
        } else if (flag.general) {
            generalRadioButton.setChecked(true);
        } else if (flag.emergency) {
            emergencyRadioButton.setChecked(true);
        }
        // A stored mapping or all-call choice is left unchecked when the account lacks that
        // feature.
        mappingCheckBox.setChecked(buildScenario.isMappingChecked() && flag.map);
        savedAudienceCheckBox.setChecked(buildScenario.isSavedAudienceChecked());
        contactGroupsCheckBox.setChecked(buildScenario.isContactGroupsChecked());
        allCallCheckBox.setChecked(buildScenario.isAllCallChecked() && flag.allCall);
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while the all-call requests are running.
        switch (v.getId()) {
            case R.id.continueButton:
                if (!loading) {
                    next();
                }
                break;
        }
    }

    /**
     * The name is required; whitespace alone is refused. At least one audience choice is needed.
     */
    private void next() {
        String scenarioName = scenarioNameEditText.getText().toString().trim();
        if (scenarioName.isEmpty()) {
            scenarioNameEditText.requestFocus();
            scenarioNameEditText.setError(getString(R.string.error_field_required));
            return;
        }

        // A hidden box can still hold a check restored by the system, so a hidden choice is read
        // as unchecked.
        boolean mapping = mappingCheckBox.getVisibility() == View.VISIBLE && mappingCheckBox.isChecked();
        boolean savedAudience = savedAudienceCheckBox.isChecked();
        boolean contactGroups = contactGroupsCheckBox.isChecked();
        boolean allCall = allCallCheckBox.getVisibility() == View.VISIBLE && allCallCheckBox.isChecked();
        if (!mapping && !savedAudience && !contactGroups && !allCall) {
            ErrorManager.showCustomError(this, false, getString(R.string.error_no_audience_choice));
            return;
        }

        // Without a visible emergency choice the scenario is general.
        boolean emergency = emergencyRadioButton.getVisibility() == View.VISIBLE && emergencyRadioButton.isChecked();
        // The Scenario is made once and edited afterwards, so a scenarioID set by ScenarioReview
        // is kept and the review updates instead of creating again.
        if (buildScenario.scenario == null) {
            buildScenario.scenario = new Scenario(scenarioName, emergency);
        } else {
            buildScenario.scenario.scenarioName = scenarioName;
            buildScenario.scenario.emergency = emergency;
        }

        // The choices are stored even when the next screen is not opened, so coming back here
        // shows them again.
        buildScenario.setMappingChecked(mapping);
        buildScenario.setSavedAudienceChecked(savedAudience);
        buildScenario.setContactGroupsChecked(contactGroups);
        buildScenario.setAllCallChecked(allCall);

        // Drop audience state that belongs to another choice. ScenarioReview prefers savedAudience
        // over audience, and NewScenarioMap updates the geometry of an audience it finds.
        if (savedAudience) {
            buildScenario.audience = null;
            buildScenario.circle = null;
            buildScenario.polygon = null;
        } else {
            buildScenario.savedAudience = null;
            // Mapping keeps an earlier audience only when it has a circle or polygon. Mapping
            // without geometry starts clean, as do all call and contact groups alone.
            if (!mapping || (buildScenario.circle == null && buildScenario.polygon == null)) {
                buildScenario.audience = null;
                buildScenario.circle = null;
                buildScenario.polygon = null;
            }
        }

        if (savedAudience) {
            startForScenario(SavedAudiences.class);
        } else if (mapping) {
            // The map screen builds the audience from a drawn area.
            startForScenario(NewScenarioMap.class);
        } else if (allCall) {
            // Set before the requests start. removeProgressDialog clears it after success, an
            // error or a failure.
            loading = true;
            showProgressDialog(getString(R.string.creating_audience));
            // Without an okClient a new login is started, and the request waits a second for it
            // rather than going out without a client.
            if (!okClientExist()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createAudience();
                    }
                }, 1000);
            } else {
                createAudience();
            }
        } else {
            // Contact groups alone: ContactGroupsActivity creates the audience itself.
            startForScenario(ContactGroupsActivity.class);
        }
    }

    /**
     * Every child gets the scenario under "Scenario" with request code 1 and hands it back with
     * result 1 under "BuildScenario".
     */
    private void startForScenario(Class<?> target) {
        // Every child gets the same request code, and onActivityResult looks only at the result
        // code.
        Intent intent = new Intent(BuildNewScenarioActivity.this, target);
        Bundle bundle = new Bundle();
        bundle.putSerializable("Scenario", buildScenario);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    /**
     * Returns false when CodeNext has no okClient yet, after asking RetroFitAdapter to log in
     * again. Callers then wait 1000 ms before sending the request.
     */
    private boolean okClientExist() {
        if (CodeNext.getInstance().okClient == null) {
            RetroFitAdapter.getRetroInterface(false, this);
            return false;
        } else
            return true;
    }

    /**
     * Same naming as ContactGroupsActivity and NewScenarioMap: the mobile prefix plus the local
     * date and time. Only 201 with a body counts as success.
     */
    private void createAudience() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
        // The name is the mobile prefix followed by the date and time in month/day/year 24-hour
        // form, so two audiences made in the same second get the same name.
        String audienceName = getString(R.string.mobile_audience_name) + df.format(c.getTime());
        createAudienceCallback = apiInterface.createAudience(audienceName);
        createAudienceCallback.enqueue(new Callback<Audience>() {
            @Override
            public void onResponse(Call<Audience> call, Response<Audience> response) {
                int statusCode = response.code();
                // A 201 without a body goes to handleError like any other failed status.
                if (statusCode == 201 && response.body() != null) {
                    buildScenario.audience = response.body();
                    // The all-call request needs the audienceID from this response, so it can only
                    // start here.
                    addAllCall();
                } else {
                    handleError(statusCode, response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<Audience> call, Throwable t) {
                // onDestroy and back cancel pending calls; a closed screen shows no error.
                if (call.isCanceled())
                    return;
                ErrorManager.show500Error(BuildNewScenarioActivity.this, false);
                removeProgressDialog();
            }
        });
    }

    /**
     * All call reaches the public data and every contact group. ContactGroupsActivity, when
     * contact groups are also chosen, adds its groups to this same audience.
     */
    private void addAllCall() {
        addAllCallCallback = apiInterface.addAllCall(buildScenario.audience.audienceID, true, true);
        addAllCallCallback.enqueue(new Callback<AllCall>() {
            @Override
            public void onResponse(Call<AllCall> call, Response<AllCall> response) {
                int statusCode = response.code();
                // Only the status is checked; the AllCall body is not used.
                if (statusCode == 201) {
                    // Dismissed before the next screen starts, so the dialog is not left behind.
                    removeProgressDialog();
                    // Reads the choice saved by next rather than the current checkbox.
                    if (buildScenario.isContactGroupsChecked()) {
                        startForScenario(ContactGroupsActivity.class);
                    } else {
                        startForScenario(MessageControlCenter.class);
                    }
                } else {
                    handleError(statusCode, response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<AllCall> call, Throwable t) {
                // onDestroy and back cancel pending calls; a closed screen shows no error.
                if (call.isCanceled())
                    return;
                ErrorManager.show500Error(BuildNewScenarioActivity.this, false);
                removeProgressDialog();
            }
        });
    }

    /**
     * The user stays on this screen for every error and can try again.
     */
    private void handleError(int statusCode, ResponseBody responseBody) {
        if (statusCode == 500) {
            // The error body is searched for a constraint message. A 500 carrying one gets the
            // constraint form of the error dialog.
            if (responseBody != null && responseBody.byteStream() != null &&
                    ErrorManager.errorText(responseBody) != null && ErrorManager.errorText(responseBody).contains("constraint")) {
                ErrorManager.show500Error(this, true);
            } else {
                ErrorManager.show500Error(this, false);
            }
        } else if (statusCode == 400) {
            ErrorManager.show400Error(this);
        } else if (statusCode == 408) {
            // The timeout dialog is given the build scenario along with this screen.
            ErrorManager.showTimeoutError(this, false, buildScenario);
        } else if (statusCode == 599) {
            ErrorManager.showInternetError(this);
        } else if (statusCode == 401) {
            // Only the feature-access message gets the access dialog. Any other 401 is treated as
            // an expired login.
            if (responseBody != null && responseBody.byteStream() != null &&
                    ErrorManager.errorText(responseBody) != null &&
                    ErrorManager.errorText(responseBody).contains("Your account does not have access to the API feature.")) {
                ErrorManager.showAccessDenied(this);
            } else {
                ErrorManager.showLoginExpired(this);
            }
        } else {
            ErrorManager.show500Error(this, false);
        }
        // Runs for every status, which clears loading so Continue works again.
        removeProgressDialog();
    }

    private void showProgressDialog(String message) {
        // One dialog is created and reused for the life of the screen.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle(getString(R.string.one_moment));
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
        ErrorManager.setStyle(progressDialog, this);
    }

    private void removeProgressDialog() {
        loading = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // A cancelled call ends in onFailure, which returns early, so no error dialog appears for
        // a closing screen.
        cancelCallbacks();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up behaves the same as back.
                cancelCallbacks();
                finish();
                break;

            case R.id.action_control_center:
                ErrorManager.gotoControlCenter(BuildNewScenarioActivity.this);
                break;
        }

        // Always passes the item to super, even after handling it here.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onDestroy() {
        // Pending requests are cancelled and the dialog is dismissed, so neither outlives the
        // activity.
        cancelCallbacks();
        removeProgressDialog();
        super.onDestroy();
    }

    private void cancelCallbacks() {
        if (createAudienceCallback != null) {
            createAudienceCallback.cancel();
        }
        if (addAllCallCallback != null) {
            addAllCallCallback.cancel();
        }
    }

    /*
     * When a child finishes with result code 1, the updated build scenario is taken from its
     * extras and shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a child closed with back, keeps the current build scenario.
        if (resultCode == 1) {
            buildScenario = (BuildScenario) data.getExtras().getSerializable("BuildScenario");
            showBuildScenario();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The views restore their own text and checks; the scenario is kept here.
        outState.putSerializable("BuildScenario", buildScenario);
        super.onSaveInstanceState(outState);
    }
}
