/*
 * Shows an HTML tips page from the assets for the exterior 3D view or the wall canvas, with a
 * checkbox that turns the tips off through ITipsDlg. The constructor picks the page and title from
 * the class passed; onCreate builds the layout and loads the page, preferring a Japanese or German
 * copy when the device language asks for one and it exists.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.util.Utils;

import java.util.Locale;

public class TipsDlg extends Dialog
{
    Activity m_context;
    String m_fileTipsName;
    ITipsDlg m_iface;
    CheckBox m_dontShowAgain;
    ImageButton m_close;
    int m_titleId;

    public TipsDlg(Activity context, Class< ? > clazz, ITipsDlg iface)
    {
        super(context);
        m_context = context;
        m_iface = iface;
        // Only these two classes set a page and a title; classes are matched by name.
        if (clazz.getName().equals(GLExteriorActivity.class.getName()))
        {
            m_fileTipsName = "exterior_tips.htm";
            m_titleId = R.string.outerView;
        }
        if (clazz.getName().equals(CanvasActivity.class.getName()))
        {
            m_fileTipsName = "texture_tips.htm";
            m_titleId = R.string.designTheWall;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final View v = LayoutInflater.from(m_context).inflate(R.layout.tips_dlg, null);
        // Must come before setContentView below; Android refuses window features once the content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setCancelable(true);
        TextView title = (TextView)v.findViewById(R.id.tips_dlg_title);
        title.setText(m_titleId);
        m_dontShowAgain = (CheckBox)v.findViewById(R.id.dontShowAgainBtn);
        // The box shows the opposite of showTips(); it is set before the listener is attached, so
        // this initial state is not written back.
        m_dontShowAgain.setChecked(!m_iface.showTips());

        m_dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                m_iface.showTips(!isChecked);

            }
        });
        m_close = (ImageButton)v.findViewById(R.id.btn_close);
        m_close.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });
        String path = "raw/" + m_fileTipsName;
        String url = "file:///android_asset/" + path;
        String sLang = Locale.getDefault().getLanguage();
        // E.g. with German, "raw-de/texture_tips.htm" is used if present; otherwise url keeps the
        // "raw/" page.
        if (sLang.equals("ja") || sLang.equals("de"))
        {
            path = "raw-" + sLang + "/" + m_fileTipsName;
            if (Utils.AssetsFileExists(m_context, path))
                url = "file:///android_asset/" + path;
        }
        WebView webView = (WebView)v.findViewById(R.id.tips_view);
        webView.loadUrl(url);

        setContentView(v);
    }


}
