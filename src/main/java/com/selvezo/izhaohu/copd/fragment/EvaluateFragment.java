/*
 * Evaluate tab with two choices: evaluating oneself or evaluating someone else. Tapping a choice
 * shows a loading dialog and sends a request tagged with a command string. onMessage matches each
 * reply by that string and continues the flow. For oneself, the user-detail reply is followed by a
 * user-role request, and the next screen depends on the detail's time value. For someone else, a
 * single role request decides between a character list and sex selection. Any reply with a nonzero
 * code dismisses the dialog and toasts its error.
 */
package com.selvezo.izhaohu.copd.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.selvezo.izhaohu.copd.App;
import com.selvezo.izhaohu.copd.R;
import com.selvezo.izhaohu.copd.activity.CharacterListActivity;
import com.selvezo.izhaohu.copd.activity.EvaluateStartActivity;
import com.selvezo.izhaohu.copd.activity.MainActivity;
import com.selvezo.izhaohu.copd.activity.SelectSexActivity;
import com.selvezo.izhaohu.copd.base.LazyFragment;
import com.selvezo.izhaohu.copd.json.ResponseInfo;
import com.selvezo.izhaohu.copd.json.UserDetailInfo;
import com.selvezo.izhaohu.copd.util.Prefs;
import com.selvezo.izhaohu.copd.util.ToastUtil;
import com.selvezo.izhaohu.copd.view.LoadingDialog;
import com.selvezo.izhaohu.copd.ws.TJProtocol;

import java.util.List;

public class EvaluateFragment extends LazyFragment {
	private RadioButton radioSelf, radioOther;
	private LoadingDialog loading;

	/**
	 * The class name is appended so that onMessage only reacts to replies this fragment asked for.
	 */
	private String CMD_GET_USER_DETAIL = TJProtocol.GET_USER_DETAIL
			+ getClass().getName();
	private final int REQUEST_CODE_SET_USER_DETAIL_INFO = 100;
	/**
	 * Copied from the user-detail reply. A value of 0 routes to SelectSexActivity; any other value
	 * routes to EvaluateStartActivity.
	 */
	private int time;

	private final String CMD_GET_USER_ROLE = TJProtocol.GET_USER_ROLE
			+ getClass().getName();
	/**
	 * The extra "2" keeps the other-person reply apart from the self flow, although both call
	 * getUserRole.
	 */
	private final String CMD_GET_USER_ROLE2 = TJProtocol.GET_USER_ROLE + "2"
			+ getClass().getName();

	@Override
	protected int getDisplayView(LayoutInflater inflater, ViewGroup container) {
		return R.layout.fragment_evaluate;
	}

	@Override
	protected void initView() {
		loading = new LoadingDialog(activity);
		radioSelf = (RadioButton) contentView.findViewById(R.id.evaluate_self);
		radioOther = (RadioButton) contentView
				.findViewById(R.id.evaluate_other);
		radioSelf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				radioSelf.setChecked(true);
				radioOther.setChecked(false);
				// The dialog stays up until onMessage gets the matching reply or an error.
				loading.show();
				TJProtocol.getInstance(App.getCtx()).getUserDetailInfo(
						CMD_GET_USER_DETAIL);
			}
		});
		radioOther.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				radioOther.setChecked(true);
				radioSelf.setChecked(false);
				loading.show();
				TJProtocol.getInstance(App.getCtx()).getUserRole(
						CMD_GET_USER_ROLE2);
			}
		});
	}

	@Override
	protected void loadData() {
		super.loadData();
		((MainActivity) activity).setMainTitle(getString(R.string.evaluate));
	}

	@Override
	protected void checkUserVisibleHint(boolean isVisibleToUser) {
		super.checkUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onMessage(ResponseInfo responseInfo) {
		super.onMessage(responseInfo);
		if (responseInfo.getCode() == 0) {
			if (CMD_GET_USER_DETAIL.equals(responseInfo.getCmd())) {
				// The role request is chained here, so the self flow always runs detail first,
				// then role.
				time = responseInfo.getTime();
				TJProtocol.getInstance(App.getCtx()).getUserRole(
						CMD_GET_USER_ROLE);
			} else if (CMD_GET_USER_ROLE.equals(responseInfo.getCmd())) {
				loading.dismiss();
				// For a non-empty role list, getSelf may still return null when no entry is the
				// user's own role.
				if (responseInfo.getDetailInfos() != null
						&& responseInfo.getDetailInfos().size() > 0) {
					Intent intent = new Intent();
					intent.putExtra(Prefs.KEY_IS_WEI_QUEZHEN, 1);
					intent.putExtra(Prefs.KEY_HAVE_NEXT, true);

					Bundle bundle = new Bundle();
					bundle.putBoolean(Prefs.KEY_IS_USER, true);
					bundle.putSerializable(Prefs.KEY_COPD_USER_ROLES, getSelf(responseInfo.getDetailInfos()));
					intent.putExtra(Prefs.KEY_COPD_USER_ROLES, bundle);
					if (time == 0) {
						intent.setClass(activity, SelectSexActivity.class);
					} else {
						intent.setClass(activity, EvaluateStartActivity.class);
					}
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.putExtra(Prefs.KEY_IS_WEI_QUEZHEN, 1);
					intent.putExtra(Prefs.KEY_HAVE_NEXT, true);
					Bundle bundle = new Bundle();
					bundle.putBoolean(Prefs.KEY_IS_USER, true);
					// When the list is empty, the self flow passes no role.
					bundle.putSerializable(Prefs.KEY_COPD_USER_ROLES, null);
					intent.putExtra(Prefs.KEY_COPD_USER_ROLES, bundle);
					if (time == 0) {
						intent.setClass(activity, SelectSexActivity.class);
					} else {
						intent.setClass(activity, EvaluateStartActivity.class);
					}
					startActivity(intent);
				}
			} else if (CMD_GET_USER_ROLE2.equals(responseInfo.getCmd())) {
				loading.dismiss();
				Intent intent = new Intent();
				intent.putExtra(Prefs.KEY_IS_WEI_QUEZHEN, 1);
				intent.putExtra(Prefs.KEY_HAVE_NEXT, true);

				Bundle bundle = new Bundle();
				// false marks the other-person flow for the next screen.
				bundle.putBoolean(Prefs.KEY_IS_USER, false);

				if (responseInfo.getDetailInfos() == null
						|| responseInfo.getDetailInfos().size() == 0) {
					intent.setClass(activity, SelectSexActivity.class);
				} else {
					// 移除本人的角色
					if (getSelf(responseInfo.getDetailInfos()) != null) {
						responseInfo.getDetailInfos().remove(
								getSelf(responseInfo.getDetailInfos()));
					}
					if (responseInfo.getDetailInfos().size() > 0) {
						intent.setClass(activity, CharacterListActivity.class);
					} else {
						intent.setClass(activity, SelectSexActivity.class);
					}
				}
				// In this flow the role list only picks the destination; it is never forwarded.
				bundle.putSerializable(Prefs.KEY_COPD_USER_ROLES, null);
				intent.putExtra(Prefs.KEY_COPD_USER_ROLES, bundle);
				startActivity(intent);
			}
		} else {
			loading.dismiss();
			ToastUtil.showToast(activity, responseInfo.getError());
		}
	}

	/**
	 * Returns the last entry with relyn 0 whose userId equals the stored KEY_USER_ID, which
	 * defaults to 0. Returns null for a null or empty list, or when nothing matches.
	 */
	private UserDetailInfo getSelf(List<UserDetailInfo> infos) {
		UserDetailInfo info = null;
		if (infos == null || infos.size() == 0) {
			return null;
		}
		int userId = Prefs.getInstance(activity).getInt(
				"KEY_USER_ID", 0);
		for (int i = 0; i < infos.size(); i++) {
			if (infos.get(i).getRelyn() == 0 && userId == infos.get(i).getUserId()) {
				info = infos.get(i);
			}
		}
		return info;
	}
}
