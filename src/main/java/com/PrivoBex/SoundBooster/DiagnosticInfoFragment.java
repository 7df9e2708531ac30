/*
 * Shows one diagnostic result. It takes a section, row and status, or a state array for speakers,
 * from the fragment arguments and fills an image, a text label and an action button with a
 * matching explanation and action. The factory methods store the values in the argument bundle,
 * onCreate reads them back into fields, and onCreateView inflates the layout and then calls
 * updateView, which needs rootView already set. updateView picks a branch, collects text and
 * listener, applies them, and hides the button if nothing gave it a click handler. In the sound
 * module and speaker sections, five taps on the image reveal the raw info bytes as hex.
 */
package com.PrivoBex.SoundBooster;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.Arrays;

public class DiagnosticInfoFragment extends Fragment {

    /**
     * Chooses the branch in updateView and comes from the "section" argument. Values outside 0 to
     * 4 fall to the default case, so only the final button-hiding step runs and the image and
     * label stay as inflated.
     */
    private int section;
    /**
     * Row within the section. 0 means there is no solution to show, and updateView then returns
     * before touching any view.
     */
    private int row;
    /**
     * Status code that the branches compare against 2, 4 or 5. A fragment made with the
     * state-array factory reads it back as 0, because Bundle.getInt returns 0 for a missing key,
     * so only branches that ignore status can match.
     */
    private int status;
    /**
     * Bytes shown as hex after five taps on the image in the sound module and speaker sections.
     * When it is null the text "EMPTY" is shown instead.
     */
    private byte[] rawInfoArray;
    /**
     * Per-fault flags read only by the speaker section. That section checks indexes 1 to 4 for the
     * value 1, so the array must hold at least five bytes there.
     */
    private byte[] stateArray;
    /**
     * Taps on the image since the last reveal, counted by whichever tap listener the section
     * installs. It is reset to 0 on every fifth tap, so taps 5, 10 and 15 each refresh the raw
     * text.
     */
    private int tapCount;

    /**
     * Inflated layout, kept so updateView and the tap listeners can look up child views after
     * onCreateView has returned.
     */
    private View rootView;

    // ----------------------------------------------------------------------------------------------------
    // factory methods
    // ----------------------------------------------------------------------------------------------------

    // factory method including a raw info array
    public static DiagnosticInfoFragment newInstance(int section, int row, int status, byte[] rawInfoArray) {
        // Status-based variant. No state array is stored, so onCreate leaves stateArray null,
        // which suits the branches that test status.
        DiagnosticInfoFragment fragment = new DiagnosticInfoFragment();
        Bundle args = new Bundle();

        args.putInt("section", section);
        args.putInt("row", row);
        args.putInt("status", status);
        args.putByteArray("rawInfoArray", rawInfoArray);
        fragment.setArguments(args);

        return fragment;
    }

    // factory method including a state array and a raw info array
    public static DiagnosticInfoFragment newInstance(int section, int row, byte[] stateArray, byte[] rawInfoArray) {
        // State-array variant. No status is stored, so status reads as 0 in onCreate and the
        // status-tested branches cannot match; the speaker section is the one that reads
        // stateArray.
        DiagnosticInfoFragment fragment = new DiagnosticInfoFragment();
        Bundle args = new Bundle();

        args.putInt("section", section);
        args.putInt("row", row);
        args.putByteArray("stateArray", stateArray);
        args.putByteArray("rawInfoArray", rawInfoArray);
        fragment.setArguments(args);

        return fragment;
    }

    // ----------------------------------------------------------------------------------------------------
    // initialization lifecycle methods
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null only when the fragment was created without a factory. The fields then
        // keep their defaults, row stays 0, and updateView shows nothing; a missing byte-array key
        // likewise yields null.
        if (getArguments() != null) {
            section = getArguments().getInt("section");
            row = getArguments().getInt("row");
            status = getArguments().getInt("status");
            rawInfoArray = getArguments().getByteArray("rawInfoArray");
            stateArray = getArguments().getByteArray("stateArray");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        rootView = inflater.inflate(R.layout.diagnostic_info_solution, container, false);
        AppDelegate.setupToolbar(rootView, null, true);
        Resources res = AppDelegate.getCurrentActivity().getResources();
        rootView.setBackground(res.getDrawable(R.drawable.background_gradient));

        // Runs last, once rootView is assigned, since updateView and its listeners look up views
        // through it.
        updateView();

        return rootView;
    }

    // ----------------------------------------------------------------------------------------------------
    // /initialization lifecycle methods
    // ----------------------------------------------------------------------------------------------------

    private void updateView() {

        // returning if no solution is available
        if (row == 0) {
            // The layout is left exactly as inflated, and the button-hiding step at the end is
            // skipped as well.
            return;
        }

        // references
        ImageView imageView = (ImageView) rootView.findViewById(R.id.info_imageView);
        TextView infoLabel = (TextView) rootView.findViewById(R.id.info_infoLabel);
        Button infoButton = (Button) rootView.findViewById(R.id.info_infoButton);

        // Collected by the branches and applied after the switch. Branches that set the label or
        // listener directly leave these null.
        String infoText = null;
        View.OnClickListener infoButtonListener = null;

        // initialization
        switch (section) {

            // Each case checks row and then status. A pair that no branch matches, such as section
            // 1, row 1, status 2, leaves image, label and listener untouched, so the button ends
            // up hidden.
            case 0: { // app

                if (row == 1) {
                    // Here the listener is set on both the image and the button. Because
                    // infoButtonListener is also non-null, the final step sets it on the button
                    // again; the button keeps its text from the layout.
                    if (status == 5) {

                        // image
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.info_googleplay));

                        // info label
                        infoLabel.setText(getResources().getString(R.string.diagnosticInfo_solution_app_update) + "\n\n" + getResources().getString(R.string.update_soundChangeInfo));

                        // info button

                        infoButtonListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the store listing for this app's own package name through
                                // an ACTION_VIEW intent, which any app handling the link can
                                // receive.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + AppDelegate.getAppContext().getPackageName()));
                                startActivity(intent);
                            }
                        };
                        imageView.setOnClickListener(infoButtonListener);
                        infoButton.setOnClickListener(infoButtonListener);

                    } else if (status == 2) {

                        // image
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.info_internet_connection));

                        // info label
                        infoText = getResources().getString(R.string.diagnosticInfo_solution_noInternet);
                    }
                } else if (row == 2) {
                    if (status == 4) {

                        // image
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.info_bluetooth));

                        // info label
                        infoLabel.setText(getResources().getString(R.string.diagnosticInfo_solution_app_bluetooth));

                        // info button
                        infoButton.setText(getResources().getString(R.string.diagnosticInfo_solution_app_bluetoothActivation));

                        // The click only asks for Bluetooth to be enabled; updateView is not
                        // called again afterwards.
                        infoButtonListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                BoosterBleManager.requestEnableBluetooth();
                            }
                        };
                    }
                }
            }
            break;
            case 1: { // booster

                if (row == 1) {
                    // Sets only image and text and no listener, so the button is hidden at the
                    // end.
                    if (status == 4) {

                        // image
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.info_soundbooster));

                        // info label
                        infoText = getResources().getString(R.string.diagnosticInfo_solution_soundBooster_connection);
                    }
                } else if (row == 2) {
                    if (status == 5) {

                        // image
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.info_soundbooster));

                        // info label
                        infoLabel.setText(getResources().getString(R.string.diagnosticInfo_solution_soundBooster_update));

                        // info button
                        infoButton.setText(getResources().getString(R.string.software));

                        // The booster and sound module update branches navigate the same way,
                        // pushing a new SoftwareUpdateFragment with the left-right animation.
                        infoButtonListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                SoftwareUpdateFragment softwareUpdateFragment = new SoftwareUpdateFragment();
                                AppDelegate.switchFragment(softwareUpdateFragment, AppDelegate.AnimationType.animationTypeLeftRight, true, null);
                            }
                        };

                    } else if (status == 2) {

                        // image
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.info_internet_connection));

                        // info label
                        infoText = getResources().getString(R.string.diagnosticInfo_solution_noInternet);
                    }
                }
            }
            break;
            case 2: { // canBus

                if (row == 1) {
                    if (status == 4) {

                        // image
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.info_canbus));

                        // info label
                        infoLabel.setText(getResources().getString(R.string.diagnosticInfo_solution_canBus_connection));

                        // info button
                        infoButton.setText(getResources().getString(R.string.my_car_label_downloads));

                        // The button text names downloads, and a click opens a new
                        // ManualsFragment.
                        infoButtonListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                ManualsFragment manualsFragment = new ManualsFragment();
                                AppDelegate.switchFragment(manualsFragment, AppDelegate.AnimationType.animationTypeLeftRight, true, null);
                            }
                        };

                    }
                } else if (row == 2) {
                    if (status == 4) {

                        // image
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.info_canbus));

                        // info label
                        infoText = getResources().getString(R.string.diagnosticInfo_solution_canBus_rpm);
                    }
                }
            }
            break;
            case 3: { // soundModule

                // raw info
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // This listener is installed for every row and status in the section, even
                        // when no solution text matches. The count carries across taps, and only
                        // the fifth shows the bytes.
                        tapCount++;
                        if (tapCount == 5) {

                            tapCount = 0;
                            StringBuilder stringBuilder = new StringBuilder();
                            if (rawInfoArray == null) {
                                stringBuilder.append("EMPTY");
                            } else {
                                // Builds three space-separated hex groups from bytes 0–1, 2–3 and
                                // 4–7, so an 8-byte array gives groups of 2, 2 and 4 bytes. Bytes
                                // past index 7 are not shown, and copyOfRange pads with zero bytes
                                // where the array ends inside a group.
                                stringBuilder.append(BoosterUtils.toHexString(Arrays.copyOfRange(rawInfoArray, 0, 2)));
                                stringBuilder.append(" ");
                                stringBuilder.append(BoosterUtils.toHexString(Arrays.copyOfRange(rawInfoArray, 2, 4)));
                                stringBuilder.append(" ");
                                stringBuilder.append(BoosterUtils.toHexString(Arrays.copyOfRange(rawInfoArray, 4, 8)));
                            }
                            String info = stringBuilder.toString();

                            // label
                            TextView rawInfo = ((TextView) rootView.findViewById(R.id.info_raw));
                            // The raw text view is looked up on each reveal and made visible only
                            // when the fifth tap arrives.
                            rawInfo.setText(info);
                            rawInfo.setVisibility(View.VISIBLE);
                        }
                    }
                });

                if (row == 1) {
                    if (status == 4) {

                        // image
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.sound_change_info_view_sound_module));

                        // info label
                        infoText = getResources().getString(R.string.diagnosticInfo_solution_soundModule_connection);
                    }
                } else if (row == 2) {
                    if (status == 5) {

                        // image
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.sound_change_info_view_sound_module));

                        // info label
                        infoLabel.setText(getResources().getString(R.string.diagnosticInfo_solution_soundModule_update));

                        // info button
                        infoButton.setText(getResources().getString(R.string.software));

                        infoButtonListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                SoftwareUpdateFragment softwareUpdateFragment = new SoftwareUpdateFragment();
                                AppDelegate.switchFragment(softwareUpdateFragment, AppDelegate.AnimationType.animationTypeLeftRight, true, null);
                            }
                        };

                    } else if (status == 2) {

                        // image
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.info_internet_connection));

                        // info label
                        infoText = getResources().getString(R.string.diagnosticInfo_solution_noInternet);
                    }
                } else if (row == 3) {
                    if (status == 4) {

                        // image
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.sound_change_info_view_sound_module));

                        // info label
                        String labelText = getResources().getString(R.string.diagnostivInfo_solution_soundModule_cooling);
                        // Joins the cooling text and the refresh hint with a blank line between
                        // them. The button shows the diagnosis label and calls
                        // AppDelegate.handleBack.
                        labelText += "\n\n";
                        labelText += getResources().getString(R.string.diagnosticInfo_solution_refresh);
                        infoLabel.setText(labelText);

                        // info button
                        infoButton.setText(getResources().getString(R.string.my_car_label_Diagnose));

                        infoButtonListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                AppDelegate.handleBack();
                            }
                        };
                    }
                }
            }
            break;
            case 4: { // speaker

                // image
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.info_speaker));

                // raw info
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Unlike the sound module section, this reveal shows the whole raw array
                        // as one hex string.
                        tapCount++;
                        if (tapCount == 5) {

                            tapCount = 0;
                            String info = rawInfoArray == null ? "EMPTY" : BoosterUtils.toHexString(rawInfoArray);

                            // label
                            TextView rawInfo = ((TextView) rootView.findViewById(R.id.info_raw));
                            rawInfo.setText(info);
                            rawInfo.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // button
                infoText = getResources().getString(R.string.my_car_label_Diagnose);
                // infoText first carries the button text. It is overwritten below with the built
                // fault list, so the final label step shows that list, not this text.
                infoButton.setText(infoText);
                // Set directly rather than through infoButtonListener; hasOnClickListeners still
                // sees it at the end, so the button stays visible.
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppDelegate.handleBack();
                    }
                });

                // label
                StringBuilder infoString = new StringBuilder();
                // Each flag at index 1 to 4 that equals 1 adds one line, and index 0 is never
                // read. For stateArray {0,1,0,0,1} the label is the cable short-circuit line, the
                // DC fault line, a blank line and the refresh hint.
                if (stateArray[1] == 1) {
                    infoString.append(getResources().getString(R.string.diagnosticInfo_solution_speaker_shortCircuitCable));
                    infoString.append("\n");
                }
                if (stateArray[2] == 1) {
                    infoString.append(getResources().getString(R.string.diagnosticInfo_solution_speaker_shortCircuit12v));
                    infoString.append("\n");
                }
                if (stateArray[3] == 1) {
                    infoString.append(getResources().getString(R.string.diagnosticInfo_solution_speaker_earthFault));
                    infoString.append("\n");
                }
                if (stateArray[4] == 1) {
                    infoString.append(getResources().getString(R.string.diagnosticInfo_solution_speaker_dcFault));
                    infoString.append("\n");
                }
                // A blank line always separates the fault lines from the refresh hint, even when
                // no flag is set.
                infoString.append("\n");
                infoString.append(getResources().getString(R.string.diagnosticInfo_solution_refresh));
                infoText = infoString.toString();
            }
            break;
            default:
                break;
        }

        // applying info label
        if (infoText != null) {
            // Would overwrite a label set directly in a branch, but no branch sets both the label
            // and infoText.
            infoLabel.setText(infoText);
        }

        // applying info button
        if (infoButtonListener != null) {
            infoButton.setOnClickListener(infoButtonListener);
        }
        // Checked after all branches, so a listener set either directly or through
        // infoButtonListener keeps the button shown. INVISIBLE still reserves the button's space
        // in the layout.
        if (!infoButton.hasOnClickListeners()) {
            infoButton.setVisibility(View.INVISIBLE);
        }
    }
}
