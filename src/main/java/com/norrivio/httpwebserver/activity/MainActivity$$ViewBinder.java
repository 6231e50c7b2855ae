/*
 * Butter Knife binder for MainActivity. bind looks up nine views by id in source and writes each
 * one into the matching package-private field of target, and unbind sets those same fields back to
 * null. findRequiredView throws an exception naming the field when an id is missing from the
 * inflated layout, so MainActivity has to call ButterKnife.bind after setContentView.
 */
package com.norrivio.httpwebserver.activity;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.norrivio.httpwebserver.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class MainActivity$$ViewBinder<T extends com.norrivio.httpwebserver.activity.MainActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The quoted descriptions only label error messages. castView converts each view to its field's
   * declared type, e.g. R.id.progressbar to ProgressBar.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_status11, "field 'mTxt_status'");
    target.mTxt_status = finder.castView(view, R.id.txt_status11, "field 'mTxt_status'");
    view = finder.findRequiredView(source, R.id.txt_wifissid, "field 'mTxt_SSID'");
    target.mTxt_SSID = finder.castView(view, R.id.txt_wifissid, "field 'mTxt_SSID'");
    view = finder.findRequiredView(source, R.id.txt_url, "field 'mTxt_url'");
    target.mTxt_url = finder.castView(view, R.id.txt_url, "field 'mTxt_url'");
    view = finder.findRequiredView(source, R.id.path, "field 'mTxt_path'");
    target.mTxt_path = finder.castView(view, R.id.path, "field 'mTxt_path'");
    view = finder.findRequiredView(source, R.id.progressbar, "field 'mProgressbar'");
    target.mProgressbar = finder.castView(view, R.id.progressbar, "field 'mProgressbar'");
    view = finder.findRequiredView(source, R.id.card_viewwifi1, "field 'mCard_wifiSSID'");
    target.mCard_wifiSSID = finder.castView(view, R.id.card_viewwifi1, "field 'mCard_wifiSSID'");
    view = finder.findRequiredView(source, R.id.btn_start, "field 'mBtn_start'");
    target.mBtn_start = finder.castView(view, R.id.btn_start, "field 'mBtn_start'");
    view = finder.findRequiredView(source, R.id.btn_locate, "field 'mBtn_locate'");
    target.mBtn_locate = finder.castView(view, R.id.btn_locate, "field 'mBtn_locate'");
    view = finder.findRequiredView(source, R.id.btn_retry, "field 'mBtn_retry'");
    target.mBtn_retry = finder.castView(view, R.id.btn_retry, "field 'mBtn_retry'");
  }

  /**
   * Once this runs, any later use of these fields in MainActivity, such as initWifi from the retry
   * button, would meet null.
   */
  @Override public void unbind(T target) {
    target.mTxt_status = null;
    target.mTxt_SSID = null;
    target.mTxt_url = null;
    target.mTxt_path = null;
    target.mProgressbar = null;
    target.mCard_wifiSSID = null;
    target.mBtn_start = null;
    target.mBtn_locate = null;
    target.mBtn_retry = null;
  }
}
