/*
 * Test screen that builds, in code, a vertical column of six buttons, each firing one phone or
 * nvram action. Four buttons send fixed event codes with fixed arguments to
 * PhoneEventHandler.handleEvent. One restarts the phone service through PhoneJNI, and one prints
 * an nvram value.
 */
package com.garnelio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garnelio.connect.NvramJNI;
import com.garnelio.connect.PhoneJNI;
import com.garnelio.phone.base.LineObj;
import com.garnelio.phone.base.LineStatusBase;
import com.garnelio.phone.event.PhoneEventHandler;

public class SoftPhone extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is built in code with no XML resource, and buttons appear top to bottom in
        // the order they are added.
        LinearLayout li = new LinearLayout(this);
        li.setOrientation(LinearLayout.VERTICAL);
        setContentView(li);
        Button btn = new Button(this) ;
        btn.setText("ipcall ");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                PhoneEventHandler.handleEvent(13, 5, "192.168.125.124:5064",0,"");
            }
        });
        li.addView(btn);
        Button btn1 = new Button(this) ;
        btn1.setText("Accpet call ");
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The event targets whichever line LineStatusBase reports as ringing at the moment
                // of the tap.
                LineObj line1 = LineStatusBase.instance().getRingingLine();
                PhoneEventHandler.handleEvent(73, line1.getLineId(), 1, 0);
            }
        });
        li.addView(btn1);
        Button btn2 = new Button(this) ;
        btn2.setText("endcall ");
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Acts on the line that is active at tap time, passing only its line ID with the
                // event code.
                LineObj line = LineStatusBase.instance().getActiveLine();
                PhoneEventHandler.handleEvent(2, line.getLineId());
            }
        });
        li.addView(btn2);

        Button btn3 = new Button(this) ;
        btn3.setText("IPVideoTalk 8160919 ");
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Sends the shown number with fixed extra arguments; the event code and argument
                // order follow handleEvent's overloads.
                PhoneEventHandler.handleEvent(11, 5, "8160919", 0, 0,"");
            }
        });
        li.addView(btn3);
        Button btn4 = new Button(this) ;
        btn4.setText("restart ");
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Restarts the phone service in place, without leaving this screen.
                PhoneJNI.instance().restartPhoneService();
            }
        });
        li.addView(btn4);

        Button btn5 = new Button(this) ;
        btn5.setText("Get Nvram");
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The value goes to standard output, not to the app's Log class.
                System.out.println("=====>"+NvramJNI.nvramGet("1817"));
            }
        });
        li.addView(btn5);
    }

}
