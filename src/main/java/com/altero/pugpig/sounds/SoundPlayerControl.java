package com.altero.pugpig.sounds;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * The audio panel: the document's audio tracks, the page's "enclosure" links of an audio type (in
 * the issue feed: &lt;link rel="enclosure" type="audio/..." href="..." title="..."/&gt;), listed
 * in page order and played with MediaPlayer. A track plays only when the permissions provider
 * allows its page. Tapping a track plays it; at the end of a track the next one plays. Optional
 * previous, play and next buttons sit above the list. "playing" is key-value observable.
 */
public class SoundPlayerControl extends LinearLayout implements Observable
{
    public interface TrackPermissionsProvider
    {
        boolean canPlayTrackForPageNumber(int pageNumber);
    }

    private static final String kEnclosureRel = "enclosure";

    private static class Track
    {
        final int pageNumber;
        final URL url;
        final String title;

        Track(int pageNumber, URL url, String title)
        {
            this.pageNumber = pageNumber;
            this.url = url;
            this.title = title;
        }
    }

    private PagedDocControlEx _pageControl;
    private TrackPermissionsProvider _permissionsProvider;
    private final ArrayList<Track> _tracks = new ArrayList<>();
    private int _trackIndex = -1;
    private boolean _playing;
    private MediaPlayer _player;
    // The player holds the current track and has been prepared
    private boolean _prepared;
    private int _minRowHeight;

    private final LinearLayout _mediaButtons;
    private final ImageButton _playButton;
    private final ListView _trackList;
    private final TracksAdapter _adapter = new TracksAdapter();

    public SoundPlayerControl(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
        // The popover that holds the panel takes its background colour
        setBackgroundColor(Color.WHITE);

        _mediaButtons = new LinearLayout(context);
        _mediaButtons.setOrientation(HORIZONTAL);
        _mediaButtons.addView(mediaButton(android.R.drawable.ic_media_previous, -1), buttonParams());
        _playButton = mediaButton(android.R.drawable.ic_media_play, 0);
        _mediaButtons.addView(_playButton, buttonParams());
        _mediaButtons.addView(mediaButton(android.R.drawable.ic_media_next, 1), buttonParams());
        addView(_mediaButtons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        _trackList = new ListView(context);
        _trackList.setAdapter(_adapter);
        _trackList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                playTrack(position);
            }
        });
        addView(_trackList, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    private static LayoutParams buttonParams()
    {
        return new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
    }

    // A step of -1 or 1 moves to the previous or next track; 0 plays or pauses
    private ImageButton mediaButton(int image, final int step)
    {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(image);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (step < 0)
                {
                    prevButtonClick();
                }
                else if (step > 0)
                {
                    nextButtonClick();
                }
                else
                {
                    playButtonClick();
                }
            }
        });
        return button;
    }

    public void initWithPageControl(PagedDocControlEx pageControl)
    {
        _pageControl = pageControl;
        refreshTracklist();
    }

    public void setPermissionsProvider(TrackPermissionsProvider permissionsProvider)
    {
        _permissionsProvider = permissionsProvider;
    }

    public void setMinRowHeight(int minRowHeight)
    {
        _minRowHeight = minRowHeight;
        _adapter.notifyDataSetChanged();
    }

    public void setShowMediaButtons(boolean show)
    {
        _mediaButtons.setVisibility(show ? VISIBLE : GONE);
    }

    // MARK: Tracks

    /**
     * Lists the tracks of the page control's data source again. The current track stays current
     * while it is still listed and allowed; otherwise playing stops.
     */
    public void refreshTracklist()
    {
        Track current = currentTrack();
        _tracks.clear();
        DocumentDataSource dataSource = (_pageControl != null) ? _pageControl.dataSource() : null;
        if (dataSource instanceof DocumentExtendedDataSource)
        {
            DocumentExtendedDataSource ds = (DocumentExtendedDataSource)dataSource;
            for (int pageNumber = 0; pageNumber < ds.numberOfPages(); pageNumber++)
            {
                addTracksForPage(ds, pageNumber);
            }
        }

        int index = -1;
        for (int i = 0; current != null && i < _tracks.size(); i++)
        {
            if (_tracks.get(i).url.equals(current.url))
            {
                index = i;
            }
        }
        if (index < 0)
        {
            setPlaying(false);
            releasePlayer();
        }
        _trackIndex = index;
        _adapter.notifyDataSetChanged();
    }

    private void addTracksForPage(DocumentExtendedDataSource ds, int pageNumber)
    {
        if (_permissionsProvider != null && !_permissionsProvider.canPlayTrackForPageNumber(pageNumber))
        {
            return;
        }
        // The feed entry gives each link's type and title; other data sources give the links only
        AtomEntry entry = PPDataSourceUtils.entryForPageNumber(ds, pageNumber);
        if (entry != null)
        {
            ArrayList<Dictionary> links = entry.attributesForNodeFromQuery("atom:link[@rel='" + kEnclosureRel + "']");
            for (int i = 0; links != null && i < links.size(); i++)
            {
                Dictionary link = links.get(i);
                String type = link.objectForKey("type");
                URL url = URLUtils.URLWithString((String)link.objectForKey("href"), entry.feed().baseURL());
                if (url != null && isAudio(type, url))
                {
                    String title = link.objectForKey("title");
                    _tracks.add(new Track(pageNumber, url, (title != null) ? title : ds.titleForPageNumber(pageNumber)));
                }
            }
        }
        else
        {
            ArrayList<URL> urls = ds.linksForPageNumber(pageNumber, kEnclosureRel);
            for (int i = 0; urls != null && i < urls.size(); i++)
            {
                if (isAudio(null, urls.get(i)))
                {
                    _tracks.add(new Track(pageNumber, urls.get(i), ds.titleForPageNumber(pageNumber)));
                }
            }
        }
    }

    private static boolean isAudio(String type, URL url)
    {
        if (type == null)
        {
            type = URLConnection.guessContentTypeFromName(url.getPath());
        }
        return type != null && type.startsWith("audio/");
    }

    public boolean hasTracks()
    {
        return !_tracks.isEmpty();
    }

    public int numberOfTracks()
    {
        return _tracks.size();
    }

    public boolean pageNumberHasTracks(int pageNumber)
    {
        for (Track track : _tracks)
        {
            if (track.pageNumber == pageNumber)
            {
                return true;
            }
        }
        return false;
    }

    // Counted from 1; 0 when there is no current track
    public int trackNumber()
    {
        return _trackIndex + 1;
    }

    public String currentTrackTitle()
    {
        Track track = currentTrack();
        return (track != null) ? track.title : null;
    }

    private Track currentTrack()
    {
        return (_trackIndex >= 0 && _trackIndex < _tracks.size()) ? _tracks.get(_trackIndex) : null;
    }

    // MARK: Playing

    public boolean playing()
    {
        return _playing;
    }

    /**
     * Plays the current track (the first when there is none) from where it was paused, or pauses
     * it.
     */
    public void setPlaying(boolean playing)
    {
        if (playing && _tracks.isEmpty())
        {
            playing = false;
        }
        if (playing == _playing)
        {
            return;
        }
        willChangeValueForKey("playing");
        _playing = playing;
        didChangeValueForKey("playing");

        if (playing)
        {
            if (_trackIndex < 0)
            {
                _trackIndex = 0;
            }
            if (_player != null && _prepared)
            {
                _player.start();
            }
            else if (_player == null)
            {
                prepareCurrentTrack();
            }
        }
        else if (_player != null && _prepared && _player.isPlaying())
        {
            _player.pause();
        }
        _playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        _adapter.notifyDataSetChanged();
    }

    public void playButtonClick()
    {
        setPlaying(!_playing);
    }

    public void nextButtonClick()
    {
        if (_tracks.size() > 1)
        {
            playTrack((_trackIndex + 1) % _tracks.size());
        }
    }

    public void prevButtonClick()
    {
        if (_tracks.size() > 1)
        {
            playTrack((_trackIndex <= 0) ? _tracks.size() - 1 : _trackIndex - 1);
        }
    }

    private void playTrack(int index)
    {
        setPlaying(false);
        releasePlayer();
        _trackIndex = index;
        setPlaying(true);
    }

    private void prepareCurrentTrack()
    {
        final Track track = currentTrack();
        _prepared = false;
        _player = new MediaPlayer();
        _player.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA).build());
        _player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                if (mp == _player)
                {
                    _prepared = true;
                    if (_playing)
                    {
                        mp.start();
                    }
                }
            }
        });
        _player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                if (mp == _player)
                {
                    if (_trackIndex + 1 < _tracks.size())
                    {
                        playTrack(_trackIndex + 1);
                    }
                    else
                    {
                        setPlaying(false);
                        releasePlayer();
                    }
                }
            }
        });
        _player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                PPLog.Log("SoundPlayerControl: cannot play %s (%d, %d)", track.url, what, extra);
                setPlaying(false);
                releasePlayer();
                return true;
            }
        });
        try
        {
            _player.setDataSource(getContext(), Uri.parse(track.url.toExternalForm()));
            _player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            PPLog.Log("SoundPlayerControl: cannot play %s: %s", track.url, e);
            releasePlayer();
            setPlaying(false);
        }
    }

    private void releasePlayer()
    {
        if (_player != null)
        {
            _player.release();
            _player = null;
        }
        _prepared = false;
    }

    // Stops playing and frees the player
    public void release()
    {
        setPlaying(false);
        releasePlayer();
    }

    private class TracksAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return _tracks.size();
        }

        @Override
        public Object getItem(int position)
        {
            return _tracks.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView row = (TextView)convertView;
            if (row == null)
            {
                row = new TextView(parent.getContext());
                int padding = Math.round(12 * getResources().getDisplayMetrics().density);
                row.setPadding(padding, padding, padding, padding);
                row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                row.setTextColor(Color.BLACK);
            }
            row.setMinHeight(_minRowHeight);
            row.setText(String.format("%d. %s", position + 1, _tracks.get(position).title));
            row.setTypeface(position == _trackIndex ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            return row;
        }
    }
}
