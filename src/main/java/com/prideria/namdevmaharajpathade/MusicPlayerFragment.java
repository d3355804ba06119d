/*
 * Streams a fixed list of ten audio tracks in a fragment, with a list to pick a track, previous,
 * pause and next buttons, a read-only seek bar, and elapsed and total time labels. A list click or
 * a prev/next press sets songIndex and calls loadCurrentSong, which shows a blocking dialog and
 * one second later calls playSong. playSong replaces the single static MediaPlayer, prepares it
 * synchronously, starts it and begins the self-reposting updateProgress loop. When a track ends,
 * the completion listener advances playlistIndex, wrapping to the first track, and schedules
 * playSong again. The fragment also holds audio focus, pausing on loss and resuming on gain unless
 * the user paused, and passes lifecycle calls to a banner ad.
 */
package com.prideria.namdevmaharajpathade;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.Objects;

public class MusicPlayerFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener {
    /**
     * Display names are matched by index to songUrls. Both arrays have ten entries, and every
     * index used below must stay within range of both.
     */
    String songNames[] = {"अधिकार तैसा", "काला खाऊ दही भात ( काल्याचे किर्तन )", "घातला दुकान देती आलियासी दान", "दंडवत आचार्या", "प्रवचन", "राम कृष्ण नामी! हे दोन्ही साजरी!!", "समचरण दृष्टी विटेवरी साजिरी", "सांगतो तुम्हासी भजा रे विठ्ठला", "स्वर्गीचे अमर इच्छिताती देवा", "हरिचिया दासा हरी दाहीदिशा"};
    String songUrls[] = {"https://audio.example/kirtan/वै.ह.भ.प. Sample Kirtankar - अधिकार तैसा.mp3", "https://audio.example/kirtan/वै.ह.भ.प. Sample Kirtankar - काला खाऊ दही भात ( काल्याचे किर्तन ).mp3", "https://audio.example/kirtan/वै.ह.भ.प. Sample Kirtankar - घातला दुकान देती आलियासी दान.mp3", "https://audio.example/kirtan/वै.ह.भ.प. Sample Kirtankar - दंडवत आचार्या.mp3", "https://audio.example/kirtan/वै.ह.भ.प. Sample Kirtankar - प्रवचन.mp3", "https://audio.example/kirtan/वै.ह.भ.प. Sample Kirtankar - राम कृष्ण नामी! हे दोन्ही साजरी!!.mp3", "https://audio.example/kirtan/वै.ह.भ.प. Sample Kirtankar - समचरण दृष्टी विटेवरी साजिरी.mp3", "https://audio.example/kirtan/वै.ह.भ.प. Sample Kirtankar - सांगतो तुम्हासी भजा रे विठ्ठला.mp3", "https://audio.example/kirtan/वै.ह.भ.प. Sample Kirtankar - स्वर्गीचे अमर इच्छिताती देवा.mp3", "https://audio.example/kirtan/वै.ह.भ.प. Sample Kirtankar - हरिचिया दासा हरी दाहीदिशा.mp3"};

    /**
     * Holds the index of the track the user chose through the list or the prev/next buttons.
     * loadCurrentSong plays the songUrls entry at this index.
     */
    int songIndex;

    LinearLayoutCompat musicLayout;
    TextView totalTimeView;
    TextView elapsedTimeView;
    /**
     * Set from outside before the view is created. It is shown as the screen title, and
     * onCreateView compares it to decide whether the player controls are shown.
     */
    public static String categoryTitle;
    TextView songTitleView;
    Button prevButton;
    Button pauseButton;
    Button nextButton;
    private SeekBar seekBar;
    /**
     * Static, so one player is shared by every instance of this fragment. playSong releases
     * whichever player is current before creating a new one, and onDestroy nulls it after release.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Holds the track length in milliseconds, read after prepare. updateProgress divides by it.
     */
    private int duration;
    /**
     * Public static flag set to 1 the first time playback is resumed through the pause button.
     * Nothing here resets it.
     */
    public static int playStarted = 0;
    /**
     * 1 means playing and 0 means paused by the user. The pause button toggles it, and
     * onAudioFocusChange only restarts playback when it is 1.
     */
    int playingState = 1;

    /**
     * Shared by loadCurrentSong, the completion listener and playSong, which dismisses whichever
     * dialog is current after playback starts.
     */
    ProgressDialog progressDialog;
    /**
     * Only loadCurrentSong posts to this handler. Clearing it cancels a pending user-chosen load
     * but not the auto-advance tasks, which post through their own new Handler instances.
     */
    private final Handler loadHandler = new Handler();
    private AudioManager audioManager;
    private AdView adView;


    /**
     * Stops and releases the previous player before creating a new one, so the static field points
     * at one player at a time. Each stage below catches its own exceptions, so a failure in one
     * stage does not skip the next stage.
     */
    private void playSong(String url) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        //create a new mediaPlayer for the given url

        mediaPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        // Buffering progress is reported to onBufferingUpdate.
        mediaPlayer.setWakeMode(requireContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            //when one song is completed another song will be started automatically.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                // Auto-advance uses playlistIndex, not songIndex, so after tracks finish on their
                // own the prev/next buttons still step from the last track the user chose. With
                // ten tracks, finishing index 9 wraps playlistIndex to 0, and finishing index 4
                // moves it to 5.
                public void onCompletion(MediaPlayer _mediaPlayer) {
                    try {
                        if (playlistIndex == songUrls.length - 1) {
                            playlistIndex = 0;
                            progressDialog = new ProgressDialog(requireContext());
                            progressDialog.setMessage("⏳⏳⏳ Playing...! ⏳⏳⏳");
                            progressDialog.show(); // dismissed at the end of playSong
                            progressDialog.setCancelable(false);
                            // The title is set at once, while the delayed task starts the track
                            // one second later. A BadTokenException thrown inside that delayed
                            // call is swallowed.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        playSong(
                                                songUrls[playlistIndex]
                                        );
                                    } catch (WindowManager.BadTokenException ignored) {
                                    }
                                }
                            }, 1000);
                            songTitleView.setText(songNames[playlistIndex]);
                        } else {
                            ++playlistIndex;
                            progressDialog = new ProgressDialog(requireContext());
                            progressDialog.setMessage("⏳⏳⏳ Playing...! ⏳⏳⏳");
                            progressDialog.show(); // dismissed at the end of playSong
                            progressDialog.setCancelable(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        playSong(
                                                songUrls[playlistIndex]
                                        );
                                    } catch (WindowManager.BadTokenException ignored) {
                                    }
                                }
                            }, 1000);
                            songTitleView.setText(songNames[playlistIndex]);
                        }
                    } catch (ArrayIndexOutOfBoundsException ignored) {
                        //player will reset
                        playlistIndex = 0;
                        // Reached when songNames is indexed out of range. playlistIndex goes back
                        // to 0, and the first track is loaded after the same one-second delay.
                        progressDialog = new ProgressDialog(requireContext());
                        progressDialog.setMessage("⏳⏳⏳ Playing...! ⏳⏳⏳");
                        progressDialog.show(); // dismissed at the end of playSong
                        progressDialog.setCancelable(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    playSong(
                                            songUrls[playlistIndex]
                                    );
                                } catch (WindowManager.BadTokenException ignored) {
                                }
                            }
                        }, 1000);
                        songTitleView.setText(songNames[playlistIndex]);
                    }
                }
            });


            // A null url shows the network error dialog instead. The player then has no data
            // source, so prepare() below throws IllegalStateException and the connection toast
            // appears.
            if (url != null) {
                mediaPlayer.setDataSource(url);
            } else {
                showNetworkError();
            }

        } catch (IllegalArgumentException |
                SecurityException |
                IllegalStateException ignored) {
            Toast.makeText(requireContext(), "Please Check Your Internet Connection!", Toast.LENGTH_LONG).show();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("sdcard-err2:", (e.getMessage() == null) ? "SD Card failed" : e.getMessage());
        }

        try {

            // prepare() is synchronous and runs here on the main thread, because the handlers that
            // call playSong were created on it. It returns once the stream is ready to play or has
            // failed.
            mediaPlayer.prepare();
        } catch (IllegalStateException | IOException ignored) {
            Toast.makeText(requireContext(), "Please Check Your Internet Connection!", Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            Log.e("sdcard-err2:", (e.getMessage() == null) ? "SD Card failed" : e.getMessage());
        }

        try {

            // Reads the length before start so that updateProgress divides by the new track's
            // duration. The loading dialog is dismissed only after playback has started.
            duration = mediaPlayer.getDuration();
            Log.i("mediaFileLength", String.valueOf(duration));
            mediaPlayer.start();
            updateProgress();
            progressDialog.dismiss();
        } catch (Exception e) {
            Log.e("sdcard-err2:", (e.getMessage() != null) ? e.getMessage() : "SD Card failed");
        }
    }

    private void updateProgress() {
        // Progress is the played fraction as a percentage. At 30000 ms of a 120000 ms track, 30000
        // / 120000f * 100 gives 25. Float division avoids integer truncation to 0, and with
        // duration 0 at position 0 the result is NaN, which casts to 0.
        seekBar.setProgress((int) (mediaPlayer.getCurrentPosition() / (float) duration * 100));
        // While playing, the method reposts itself through seekBar.post, so it runs again on each
        // pass of the main message queue. Once playback pauses or stops, the chain ends, and the
        // pause button restarts it.
        if (mediaPlayer.isPlaying()) {
            Runnable progressUpdate = new Runnable() {
                public void run() {
                    updateProgress();
                    // Elapsed time is shown in whole seconds. For example, 75000 ms becomes 75,
                    // formatted as 01:15.
                    elapsedTimeView.setText(DateUtils.formatElapsedTime(mediaPlayer.getCurrentPosition() / 1000));
                }
            };
            seekBar.post(progressUpdate);
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent. The views found here are stored in fields that the listeners
        // and playSong use later.
        View layout = inflater.inflate(R.layout.first_activity_content, null, false);
        TextView catTitle = layout.findViewById(R.id.Activity_title);
        musicLayout = layout.findViewById(R.id.MusicView);
        audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
        // Focus changes are delivered to onAudioFocusChange, and onDestroy abandons focus.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        //Initialize main title
        catTitle.setText(categoryTitle);

        //Initializing admob
        MobileAds.initialize(requireContext(), getString(R.string.app_id));

        //Admob Banner Ad
        adView = layout.findViewById(R.id.ad_view);
        //creating advertise request for banner
        adView.loadAd(new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build());
        final ImageView imageView = layout.findViewById(R.id.navIcon);

        // Throws ClassCastException unless getActivity() returns a MainActivity.
        final MainActivity mainActivity = (MainActivity) getActivity();
        // Opens the activity's navigation drawer through the drawerLayout and navigationView
        // fields of MainActivity.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.drawerLayout.openDrawer(mainActivity.navigationView, true);
            }
        });

        //Initializing Music Title
        songTitleView = layout.findViewById(R.id.textview);
        songTitleView.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.translate));

        //Initializing total play time
        totalTimeView = layout.findViewById(R.id.total_time);
        // This label is filled with the elapsed time by the runnable in updateProgress.
        elapsedTimeView = layout.findViewById(R.id.remaining_time);


        //Initializing ArrayAdapter
        //initializing list of songs
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(),
                R.layout.listlayout, songNames
        );

        //creating listview object and initializing it
        ListView songListView = layout.findViewById(R.id.listAbhang);
        songListView.setAdapter(adapter);


        // == compares String references, so this branch runs only when categoryTitle is the very
        // same String object as this literal, such as the same interned constant assigned
        // elsewhere. An equal but separately built string leaves the list and controls visible.
        if (categoryTitle == " व्हिडिओ कीर्तन ") {
            songListView.setVisibility(View.GONE);
            musicLayout.setVisibility(View.GONE);
        } else {
            songListView.setVisibility(View.VISIBLE);
            musicLayout.setVisibility(View.VISIBLE);
        }


        //SeekBar code
        seekBar = layout.findViewById(R.id.seekbar);
        seekBar.setMax(99); // 100% (0~99)
        // Returning true consumes every touch, so the user cannot drag the bar. It only reflects
        // playback and buffering.
        seekBar.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        //creating buttons object and initializing them
        prevButton = layout.findViewById(R.id.p);
        nextButton = layout.findViewById(R.id.n);
        pauseButton = layout.findViewById(R.id.Pause);

        //disable the music control buttons until a song is selected.
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
        pauseButton.setEnabled(false);


        //when music is playing and user clicks on pause button.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Resuming calls updateProgress again because its repost chain stopped when
                // playback paused.
                if (playingState == 0) {
                    playingState = 1;
                    mediaPlayer.start();
                    updateProgress();
                    pauseButton.setBackgroundResource(R.drawable.stop);
                    Toast.makeText(requireContext(), "Playing sound", Toast.LENGTH_SHORT).show();
                    if (playStarted == 0) {
                        playStarted = 1;
                    }
                } else {
                    playingState = 0;
                    mediaPlayer.pause();
                    pauseButton.setBackgroundResource(R.drawable.play);
                    Toast.makeText(requireContext(), "Pausing sound", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //when user click next or forward button
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {

                    // At the last index only a snackbar is shown. Otherwise both indices move
                    // together, so auto-advance continues from the chosen track.
                    if (songIndex == (songUrls.length - 1)) {
                        Snackbar snackbar = Snackbar
                                .make(Objects.requireNonNull(getActivity()).findViewById(android.R.id.content), "This is Last Song", Snackbar.LENGTH_LONG);
                        View view = snackbar.getView();
                        view.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                        TextView textView = view.findViewById(R.id.snackbar_text);
                        textView.setTextColor(getResources().getColor(R.color.textColorPrimary));
                        snackbar.show();
                    } else {
                        ++songIndex;
                        playlistIndex = songIndex;
                        loadCurrentSong();
                        songTitleView.setText(songNames[songIndex]);
                    }
                } catch (WindowManager.BadTokenException ignored) {
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {

                    // Mirrors the next button: at index 0 only a snackbar is shown and nothing is
                    // loaded.
                    if (songIndex == 0) {

                        Snackbar snackbar = Snackbar
                                .make(Objects.requireNonNull(getActivity()).findViewById(android.R.id.content), "This is First Song", Snackbar.LENGTH_LONG);
                        View view = snackbar.getView();
                        view.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                        TextView textView = view.findViewById(R.id.snackbar_text);
                        textView.setTextColor(getResources().getColor(R.color.textColorPrimary));
                        snackbar.show();
                    } else {
                        --songIndex;
                        playlistIndex = songIndex;
                        loadCurrentSong();
                        songTitleView.setText(songNames[songIndex]);
                    }
                } catch (WindowManager.BadTokenException ignored) {

                }
            }
        });

        songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes both arrays, because the adapter is built from
                // songNames in the same order as songUrls.
                String item = String.valueOf(parent.getItemAtPosition(position));
                songTitleView.setText(item);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                pauseButton.setEnabled(true);
                playlistIndex = position;
                songIndex = position;
                loadCurrentSong();
            }
        });
        return layout;
    }

    /**
     * Index used by the completion listener for auto-advance. It is set equal to songIndex
     * whenever the user picks a track.
     */
    int playlistIndex = 0;

    @Override
    public void onDestroy() {
        // Releases audio focus, then stops and releases the static player.
        audioManager.abandonAudioFocus(this);
        if (adView != null) {
            adView.destroy();
        }
        // Releasing and then nulling the static field lets a later playSong skip releasing a
        // player that has already been freed.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * songIndex is read when the delayed task runs, not at call time. A click within the one-second
     * delay replaces the pending load and its dialog.
     */
    void loadCurrentSong() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // A null token removes every callback and message queued on this handler.
        loadHandler.removeCallbacksAndMessages(null);
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setTitle("⏳Playing...!⏳");
        progressDialog.setMessage("आपल्या नेटवर्कच्या गतीनुसार वेळ लागेल...!");
        progressDialog.show();
        // The dialog cannot be cancelled by the user and stays up until playSong dismisses it.
        progressDialog.setCancelable(false);
        loadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (songUrls != null) {
                        playSong(songUrls[songIndex]);
                    } else {
                        progressDialog.dismiss();
                    }
                    // Runs after playSong returns, so getDuration reads the newly prepared player.
                    // For example, 185000 ms divided by 1000 gives 185, shown as 03:05.
                    totalTimeView.setText(DateUtils.formatElapsedTime(mediaPlayer.getDuration() / 1000));
                    Log.d("Total Time", String.valueOf(mediaPlayer.getDuration()));

                    // Marks the state as playing so that the next click on the pause button
                    // pauses.
                    pauseButton.setBackgroundResource(R.drawable.stop);
                    playingState = 1;

                } catch (WindowManager.BadTokenException ignored) {
                }
            }
        }, 1000);

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // The AudioManager loss constants are negative and the gain constants are positive, so one
        // comparison separates them.
        if (focusChange <= 0) {
            // LOSS -> PAUSE
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } else {
            // GAIN -> PLAY
            if (mediaPlayer != null && playingState == 1) {
                // Starts on a gain unless the user paused. The pause button icon is not changed here.
                mediaPlayer.start();
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // percent runs from 0 to 100 while the bar's max is 99, so a fully buffered stream fills
        // the secondary track.
        seekBar.setSecondaryProgress(percent);
    }


    @Override
    public void onPause() {
        // The ad follows the fragment lifecycle: it is paused here, resumed in onResume and
        // destroyed in onDestroy.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @SuppressLint({"SetTextI18n"})
    public void showNetworkError() {
        // Builds a dialog the user cannot dismiss by tapping outside, with a custom coloured
        // title. Its only button starts MainActivity again.
        AlertDialog.Builder alert = new AlertDialog.Builder(requireContext());
        alert.setMessage("\nPlease Check Your Internet Connection and Try Again. \n Seems like your Internet Connection is Slow");
        TextView alertTitle = new TextView(requireContext());
        alertTitle.setText("Error");
        alertTitle.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        alertTitle.setPadding(20, 20, 20, 20);
        alertTitle.setGravity(Gravity.CENTER);
        alertTitle.setTextColor(Color.WHITE);
        alertTitle.setTextSize(20);
        alert.setCustomTitle(alertTitle)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(requireContext(), MainActivity.class));
                    }
                });
        alert.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the banner that onPause paused.
        if (adView != null) {
            adView.resume();
        }
    }
}
