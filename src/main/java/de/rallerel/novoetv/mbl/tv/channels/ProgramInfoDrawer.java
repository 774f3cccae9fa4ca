/*
 * A panel that shows one program's name, day and time span, full description and big picture, and
 * offers a play button for the archive. The owning TvActivity builds it once, together with the
 * container it sits in, and it starts hidden. open fills the views from the given Program and
 * makes the panel visible; close only hides it again. The big picture may arrive later, so
 * iconLoaded redraws it only when the loaded object is still the program on show. Play hands the
 * shown program's channel and start time to the activity's timeshift.
 */
package de.rallerel.novoetv.mbl.tv.channels;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.components.RoundRectCornerImageView;
import de.rallerel.novoetv.mbl.intarfaces.IconFragment;
import de.rallerel.novoetv.mbl.intarfaces.ObjectWithIcon;
import de.rallerel.novoetv.mbl.models.Program;

/**
 * A program's full info over the screen: name, times, description and big picture, with play from
 * the archive for a past program that has a record. Half the width in landscape.
 */
public class ProgramInfoDrawer extends FrameLayout implements IconFragment, View.OnClickListener {
    TvActivity mActivity;
    FrameLayout mContainer;
    /**
     * The program last passed to open; the play click and iconLoaded read it, and it stays null
     * until the first open.
     */
    Program mProgram;

    public ProgramInfoDrawer(TvActivity context, FrameLayout container) {
        super(context);
        mActivity = context;
        mContainer = container;
        LayoutInflater.from(context).inflate(R.layout.view_program_info, this, true);
        ((RoundRectCornerImageView) findViewById(R.id.program_info_icon)).setRadius(getResources().getDimension(R.dimen.round_corner_radius));
        findViewById(R.id.program_info_play).setOnClickListener(this);
        // The panel stays hidden until open, and isOpened reads only this visibility, so the
        // panel's open state is its visibility and nothing else.
        setVisibility(GONE);
    }

    public void open(Program program) {
        mProgram = program;
        ((TextView) findViewById(R.id.program_info_name)).setText(program.name);
        ((TextView) findViewById(R.id.program_info_time)).setText(Moovi.getDay(program.timeStart) + " "
                + Moovi.getTime(program.timeStart) + " – " + Moovi.getTime(program.timeEnd));
        ((TextView) findViewById(R.id.program_info_description)).setText(program.fullDescription);
        ((ImageView) findViewById(R.id.program_info_icon)).setImageBitmap(program.iconBig);
        // The bitmap set above is whatever the program holds right now; when the download ends,
        // iconLoaded puts the finished picture in its place.
        if (!program.isBigIconDownloaded()) {
            program.getLogoBigAcync(this);
        }
        // Play is offered only when both conditions hold: the program has ended and the archive
        // has a record of it. A program on air or still ahead, or a past one without a record,
        // gets no button.
        findViewById(R.id.program_info_play).setVisibility(program.isPast() && program.hasRecord ? VISIBLE : GONE);
        setVisibility(VISIBLE);
        // The width is worked out again on each open, so a rotation since the last open is picked
        // up.
        adjustWidth();
    }

    public boolean isOpened() {
        return getVisibility() == VISIBLE;
    }

    public void close() {
        setVisibility(GONE);
    }

    public void adjustWidth() {
        // In landscape the panel takes half of the container's current width, so 1920 px gives
        // 960. Gravity.END pins it to the far edge and leaves the other half of the screen
        // visible.
        int width = mActivity.isLandscape ? mContainer.getWidth() / 2 : ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
    }

    @Override
    public void onClick(View view) {
        // Only the play button has this listener, and open shows that button, so mProgram has been
        // set by the time a click arrives.
        mActivity.throwToTimeshift(mProgram.channel.id, mProgram.timeStart.getTime());
    }

    @Override
    public void iconLoaded(ObjectWithIcon object, boolean big) {
        // This is an identity check. A download started for an earlier program may finish after
        // another program was opened, and that picture must not replace the current one.
        if (object == mProgram) {
            ((ImageView) findViewById(R.id.program_info_icon)).setImageBitmap(mProgram.iconBig);
        }
    }
}
