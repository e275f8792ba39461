/*
 * Drives a captions toggle for a Media3 player: the buttons flip a stored on/off choice, and
 * update reapplies that choice to track selection, the subtitle view and the buttons. update runs
 * at construction, on every track change and after each toggle, so the choice is reapplied as
 * tracks arrive. When no text track is supported, the buttons are disabled and focus links on
 * neighbouring views are rerouted around them.
 */
package net.calmelia.torbox;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.ui.SubtitleView;

final class NativeCaptionControls implements Player.Listener {
    static final String PREFERENCE = "native_captions_enabled";

    private final Player player;
    private final SubtitleView subtitles;
    private final SharedPreferences preferences;
    private final Button[] buttons;
    /**
     * Null until a choice is stored; while null, the player's own text selection decides and the
     * subtitle view stays visible.
     */
    private Boolean requested;

    NativeCaptionControls(
            Player player,
            SubtitleView subtitles,
            SharedPreferences preferences,
            Button... buttons) {
        this.player = player;
        this.subtitles = subtitles;
        this.preferences = preferences;
        this.buttons = buttons;
        requested =
                preferences.contains(PREFERENCE)
                        ? Boolean.valueOf(preferences.getBoolean(PREFERENCE, true))
                        : null;

        for (Button button : buttons) button.setOnClickListener(view -> toggle());

        player.addListener(this);
        update();
    }

    private void toggle() {
        // Turns captions on when they were explicitly off or no text track is playing, otherwise
        // off; for example, null with a text track selected gives false.
        requested = Boolean.FALSE.equals(requested) || !player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT);
        preferences.edit().putBoolean(PREFERENCE, requested).apply();
        update();
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        update();
    }

    private void update() {
        Tracks tracks = player.getCurrentTracks();
        boolean supported = tracks.isTypeSupported(C.TRACK_TYPE_TEXT);
        boolean selected = tracks.isTypeSelected(C.TRACK_TYPE_TEXT);
        TrackSelectionParameters.Builder parameters = player.getTrackSelectionParameters().buildUpon();
        // Only a true request clears a text-type disable; a false request never disables text, it
        // only hides the subtitle view below.
        if (Boolean.TRUE.equals(requested)) parameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);

        // Forces the first supported text track when captions are wanted but none is selected; the
        // labelled break stops after one override.
        if (Boolean.TRUE.equals(requested) && supported && !selected) {
            outer:
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_TEXT) continue;
                for (int i = 0; i < group.length; i++) {
                    if (group.isTrackSupported(i)) {
                        parameters.setOverrideForType(new TrackSelectionOverride(
                                group.getMediaTrackGroup(),
                                i));
                        break outer;
                    }
                }
            }
        }

        TrackSelectionParameters built = parameters.build();
        if (!built.equals(player.getTrackSelectionParameters())) {
            player.setTrackSelectionParameters(built);
        }
        subtitles.setVisibility(
                Boolean.FALSE.equals(requested) ? View.INVISIBLE : View.VISIBLE);
        // Reads as on only when a text track is actually selected, so a request that found no
        // track still shows CC Off.
        boolean captions =
                !Boolean.FALSE.equals(requested)
                        && player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT);

        for (Button button : buttons) {
            button.setEnabled(supported);
            View left = button.getRootView().findViewById(button.getNextFocusLeftId());
            View right = button.getRootView().findViewById(button.getNextFocusRightId());
            // While supported, the neighbours point back at the button; when disabled, the left
            // view's right link jumps to the button's right target, or to the left view itself if
            // that target is the button. The right view is handled as the mirror image, so focus
            // skips the disabled button.
            if (left != null && left != button)
                left.setNextFocusRightId(supported ? button.getId() : (right == button ? left.getId() : button.getNextFocusRightId()));
            if (right != null && right != button)
                right.setNextFocusLeftId(supported ? button.getId() : (left == button ? right.getId() : button.getNextFocusLeftId()));
            button.setSelected(captions);
            button.setText(captions ? "CC On" : "CC Off");
            button.setContentDescription(
                    !supported
                            ? "No subtitles available"
                            : captions
                                ? "Subtitles on. Select to turn off."
                                : "Subtitles off. Select to turn on.");
        }
    }
}
