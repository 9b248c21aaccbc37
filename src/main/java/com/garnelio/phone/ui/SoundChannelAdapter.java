/*
 * Supplies the three rows of an audio-route picker: row 0 is Bluetooth, row 1 is the wired headset
 * or the earpiece depending on whether a wired headset is plugged in, and row 2 is the speaker.
 * Each row gets a tinted two-state icon and label. Exactly one row is marked selected, chosen from
 * the route that PhoneAudioManager reports on every getView call.
 */
package com.garnelio.phone.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.phone.event.PhoneAudioManager;
import com.garnelio.settings.uicontroller.ColorsController;

public class SoundChannelAdapter extends BaseAdapter
{
    private Context mContext;

    public SoundChannelAdapter(Context context)
    {
        mContext = context;
    }

    @Override
    public int getCount()
    {
        return 3;
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate( R.layout.soundchannel_item, null);
        }
        
        ImageView icon = (ImageView)convertView.findViewById(R.id.channel_icon);
        TextView text = (TextView)convertView.findViewById(R.id.channel_text);

        // The defaults describe the Bluetooth row, so position 0 and any position other than 1 or
        // 2 fall through the switch with these values.
        int originRes = R.drawable.audio_call_keypad_bluetooth_normal;
        int selectRes = R.drawable.audio_call_keypad_bluetooth_selected;
        int textNumber = R.string.bluetooth;
        
        // The theme's default color is passed into both the icon and the text state lists, so the
        // rows follow the user's color settings.
        int color = ColorsController.getDefaultColor(mContext);

        switch (position)
        {
            case 1:
            {
                // Row 1 is chosen again on each bind, so plugging or unplugging a wired headset
                // changes its icon and label the next time the list redraws.
                if(PhoneAudioManager.instance().isWiredHeadsetOn())
                {
                    originRes = R.drawable.audio_call_keypad_headset_normal;
                    selectRes = R.drawable.audio_call_keypad_headset_selected;
                    textNumber = R.string.headset;
                }
                else
                {
                    originRes = R.drawable.audio_call_keypad_earpiece_normal;
                    selectRes = R.drawable.audio_call_keypad_earpiece_selected;
                    textNumber = R.string.earpiece;
                }
            }
                break;
            case 2:
            {
                originRes = R.drawable.audio_call_handsfree_normal;
                selectRes = R.drawable.audio_call_handsfree_selected;
                textNumber = R.string.speaker;
            }
                break;
            default:
                break;
        }
        icon.setImageDrawable(ColorDrawableUtils.getSelectedStateListDrawable(mContext, originRes, selectRes, color));
        text.setTextColor(ColorDrawableUtils.getSelectedColorStateList(mContext, color, Color.WHITE));
        text.setText(textNumber);

        // Bluetooth takes priority over the speaker: with both flags on, only row 0 is marked. The
        // final else clears the flags because convertView may be a recycled row that was selected
        // before.
        if(PhoneAudioManager.instance().isBlueToothHeadsetOn() && position == 0)//blue tooth headset
        {
            icon.setSelected(true);
            text.setSelected(true);
        }
        else if(!PhoneAudioManager.instance().isBlueToothHeadsetOn() && PhoneAudioManager.instance().isSpeakerOn() && position == 2)//speaker
        {
            icon.setSelected(true);
            text.setSelected(true);
        }
        else  if(!PhoneAudioManager.instance().isBlueToothHeadsetOn() && !PhoneAudioManager.instance().isSpeakerOn() && position == 1)//handset
        {
            icon.setSelected(true);
            text.setSelected(true);
        }
        else
        {
            icon.setSelected(false);
            text.setSelected(false);
        }
        
        return convertView;
    }
}
