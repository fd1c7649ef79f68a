/*
 * Hosts two switchable child lists under a title and two tab labels, chosen by the "isCompany"
 * preference. initData reads the stored credentials, picks the personal pair (SignatureFragment,
 * BeAuthorizedSealFragment) when isCompany is "0" and the unit pair otherwise, reuses children
 * kept by the child fragment manager, and shows the first one. onClick routes the scan, sync, add
 * and tab views. Add either opens NewSealActivity directly or shows a popup menu; toggleBright
 * dims the window when the menu opens and brightens it when it closes. sync runs the
 * certificate-and-seal sync in MyAsyncTask and then asks the second child to sync.
 */
package com.wk.mobilesignaar.fragment.SignatureManage;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quasadex.pdf.seal.PDFApplication;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.activity.SignatureManage.NewSealActivity;
import com.wk.mobilesignaar.activity.SignatureManage.SealAddActivity;
import com.wk.mobilesignaar.asynctask.IDoInBackground;
import com.wk.mobilesignaar.asynctask.IIsViewActive;
import com.wk.mobilesignaar.asynctask.IPostExecute;
import com.wk.mobilesignaar.asynctask.IPreExecute;
import com.wk.mobilesignaar.asynctask.IPublishProgress;
import com.wk.mobilesignaar.asynctask.MyAsyncTask;
import com.wk.mobilesignaar.baseUI.BaseFragment;
import com.wk.mobilesignaar.utils.AnimUtil;
import com.wk.mobilesignaar.utils.AppUtils;
import com.wk.mobilesignaar.utils.SPUtils;
import com.wk.mobilesignaar.utils.check.SyncUtils;

/**
 * Describe: 签名管理
 */

public class SignatureManageFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The two child slots of this instance. initData overwrites both slots each
     * time it runs.
     */
    private Fragment[] fragmentArr = new Fragment[2];

    private ImageView ivScan,ivAdd;
    private TextView tvTitle,tvLeft,tvRight,tvSync;

    /**
     * Index of the child currently shown, or -1 before the first changeFragment; that value lets
     * changeFragment recognise a first call.
     */
    private int position = -1;
    private String passCode;
    private String deviceId;
    /**
     * "0" selects the personal layout and any other value, including empty, the unit layout; the
     * same test also decides the extras passed to NewSealActivity.
     */
    private String isCompany = "";
    /**
     * Set in onDestroy and read by the sync task's view-active check.
     */
    private boolean isDestroyed = false;

    //动态加了蒙层，弹出pop 窗口时屏幕添加蒙层
    private PopupWindow mPopupWindow;
    /**
     * Window alpha last written by toggleBright; bright decides which way the next animation runs.
     */
    private float bgAlpha = 1f;
    private boolean bright = false;
    /**
     * Passed to AnimUtil as the duration of each dim or brighten animation between START_ALPHA and
     * END_ALPHA.
     */
    private static final long duration = 500;
    private static final float START_ALPHA = 0.7f;
    private static final float END_ALPHA = 1f;
    private AnimUtil animUtil;

    @Override
    protected int createViewLayoutId() {
        return R.layout.fragment_signature_manage;
    }

    @Override
    protected void initView(View viewRoot, Bundle savedInstanceState) {
        ivScan = (ImageView) viewRoot.findViewById(R.id.iv_signature_manage_scan);
        tvTitle = (TextView) viewRoot.findViewById(R.id.tv_signature_manage_title);
        ivAdd = (ImageView) viewRoot.findViewById(R.id.iv_signature_manage_add);

        tvLeft = (TextView) viewRoot.findViewById(R.id.tv_signature_manage_left);
        tvRight = (TextView) viewRoot.findViewById(R.id.tv_signature_manage_right);
        tvSync = (TextView) viewRoot.findViewById(R.id.tv_signature_manage_sync);

        ivScan.setOnClickListener(this);
        ivAdd.setOnClickListener(this);
        tvLeft.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        tvSync.setOnClickListener(this);

        //控制扫一扫的显示与隐藏
        try {
            // A missing arguments bundle throws and is caught here, and a missing "scan" entry
            // gives null; in both cases the scan icon stays visible.
            String bundle = (String) getArguments().get("scan");
            if ("0".equals(bundle)){
                ivScan.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initData() {
        passCode = SPUtils.getString("passCode", "");
        deviceId = SPUtils.getString("deviceId", "");
        isCompany = SPUtils.getString("isCompany", "");
        // Slot 0 and slot 1 are filled with freshly created children here, and restoreChild may
        // swap them for existing ones just below.
        if (isCompany.equals("0")){
            tvTitle.setText("\u4e2a\u4eba\u7b7e\u7ae0\u7ba1\u7406");
            tvLeft.setText("\u6211\u7684\u4e2a\u4eba\u7b7e\u540d");
            tvRight.setText("\u6388\u6743\u7ed9\u6211\u7684\u7ae0");
            fragmentArr[0] = new SignatureFragment();
            fragmentArr[1] = new BeAuthorizedSealFragment();
            tvSync.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setText("\u5355\u4f4d\u5370\u7ae0\u7ba1\u7406");
            tvLeft.setText("\u5370\u7ae0\u7ba1\u7406");
            tvRight.setText("\u5370\u7ae0\u6388\u6743");
            fragmentArr[0] = new SealManageFragment();
            fragmentArr[1] = new SealAuthorizeFragment();
            tvSync.setVisibility(View.GONE);
        }
        // After recreation the child manager may already hold fragments tagged "0" and "1";
        // reusing them avoids adding a second copy to the container. The fresh child is kept when
        // nothing is found or the class differs, for example after isCompany changed.
        fragmentArr[0] = restoreChild(fragmentArr[0], 0);
        fragmentArr[1] = restoreChild(fragmentArr[1], 1);
        // On the first run position is -1, so child 0 is shown; if initData runs again while
        // position is already 0, this call returns without changing anything.
        changeFragment(0);

        //pop
        mPopupWindow = new PopupWindow(getContext());
        animUtil = new AnimUtil();
    }

    /**
     * Returns the child found under tag String.valueOf(i) only when its class is exactly the
     * created one's; otherwise it returns the created one. For example, a restored
     * BeAuthorizedSealFragment under "1" is dropped when created is a SealAuthorizeFragment.
     */
    private Fragment restoreChild(Fragment created, int i) {
        Fragment restored = getChildFragmentManager().findFragmentByTag(String.valueOf(i));
        return restored != null && restored.getClass() == created.getClass() ? restored : created;
    }

    /**
     * Shows child i and hides the other one in a single transaction; commitAllowingStateLoss lets
     * this run after state was saved, but the change can then be lost if the state is restored.
     */
    private void changeFragment(int i) {
        if (i == position)
            return;
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // With a known previous position, that child is hidden. On the first call there is none,
        // so the other slot is hidden if it was restored already added; otherwise it would stay
        // visible next to the new one.
        if (position != -1)
            ft.hide(fragmentArr[position]);
        else if (fragmentArr[1 - i].isAdded())
            ft.hide(fragmentArr[1 - i]);
        Fragment temp = fragmentArr[i];
        // Added under tag String.valueOf(i), which is the tag restoreChild looks up after
        // recreation.
        if (!temp.isAdded()) {
            ft.add(R.id.fl_fragment_signature_manege, temp, String.valueOf(i)).show(temp);
        } else
            ft.show(temp);
        ft.commitAllowingStateLoss();
        position = i;
    }

    /**
     * 初始化标签未点击状态
     */
    private void setAllUnselect() {
        tvLeft.setTextColor(getResources().getColor(R.color.color_333));
        tvRight.setTextColor(getResources().getColor(R.color.color_333));
        tvLeft.setBackgroundColor(getResources().getColor(R.color.white));
        tvRight.setBackgroundColor(getResources().getColor(R.color.white));
    }


    @Override
    public void onClick(View v) {
        // Sync and add both require a non-empty "commonCert" preference; the tab labels restyle
        // themselves and switch the child.
        int id = v.getId();
        if (id == R.id.iv_signature_manage_scan) {
            AppUtils.toScan(getActivity(), "");
        } else if (id == R.id.tv_signature_manage_sync) {
            if (TextUtils.isEmpty(SPUtils.getString("commonCert", ""))) {
                Toast.makeText(getActivity(), "\u8bc1\u4e66\u4e0d\u5b58\u5728", Toast.LENGTH_SHORT).show();
            } else {
                sync();
            }
        } else if (id == R.id.iv_signature_manage_add) {
            if (TextUtils.isEmpty(SPUtils.getString("commonCert", ""))) {
                Toast.makeText(getActivity(), "\u8bc1\u4e66\u4e0d\u5b58\u5728", Toast.LENGTH_SHORT).show();
            } else {
                // In personal mode, an ms_add_seal_parse string resource of "0" opens
                // NewSealActivity with userType 0 at once; any other value opens the popup menu
                // and starts the dimming.
                if (isCompany.equals("0")) {
                    if (getActivity().getString(R.string.ms_add_seal_parse).equals("0")) {
                        startActivity(new Intent(getActivity(), NewSealActivity.class)
                                .putExtra("userType", 0));
                    }else{
                        showPop(v);
                        toggleBright();
                    }

                } else {
                    // In unit mode, the first tab uses the same resource test with userType 1, and
                    // the second tab opens SealAddActivity instead.
                    if (position == 0) {
                        if (getActivity().getString(R.string.ms_add_seal_parse).equals("0")) {
                            startActivity(new Intent(getActivity(), NewSealActivity.class)
                                    .putExtra("userType", 1));
                        }else{
                            showPop(v);
                            toggleBright();
                        }
                    } else {
                        //印章申领
                        startActivity(new Intent(getActivity(), SealAddActivity.class));
                    }
                }
            }
        } else if (id == R.id.tv_signature_manage_left) {
            // Both labels are reset first so only the clicked one ends up highlighted;
            // changeFragment returns early if that tab is already shown.
            setAllUnselect();
            tvLeft.setTextColor(getResources().getColor(R.color.white));
            tvLeft.setBackgroundColor(getResources().getColor(R.color.yellow_main));
            changeFragment(0);
        } else if (id == R.id.tv_signature_manage_right) {
            setAllUnselect();
            tvRight.setTextColor(getResources().getColor(R.color.white));
            tvRight.setBackgroundColor(getResources().getColor(R.color.yellow_main));
            changeFragment(1);
        }
    }

    /**
     * 同步证书和印章
     */
    private void sync() {
        MyAsyncTask.newBuilder().setPreExecute(new IPreExecute() {
            @Override
            public void onPreExecute() {
                createMyDialog("\u8bf7\u7a0d\u5019\u00b7\u00b7\u00b7");
                showMyDialog();
            }
        }).setDoInBackground(new IDoInBackground<String, Integer, String>() {
            @Override
            public String doInBackground(IPublishProgress<Integer> iPublishProgress, String... strings) {
                try {
                    // Any exception is turned into its message as the result, so only the exact
                    // string "success" counts as success; a null message also leads to the failure
                    // toast.
                    SyncUtils.syncCertAndSeal(getActivity(), SyncUtils.isCo(isCompany), passCode, deviceId);
                    PDFApplication.loadSeals();
                    return "success";
                } catch (Exception e) {
                    return e.getMessage();
                }
            }
        }).setViewActive(new IIsViewActive() {
            @Override
            public boolean isViewActive() {
                // 判断该view是否处于激活状态(在线程运行之前判断)
                return isDestroyed ? false : true;
            }
        }).setPostExecute(new IPostExecute<String>() {
            @Override
            public void onPostExecute(String result) {
                hideMyDialog();
                // On success, slot 1 is cast to BeAuthorizedSealFragment; the sync view is only
                // made visible in personal mode, where initData puts that class in slot 1.
                if ("success".equals(result)) {
                    ((BeAuthorizedSealFragment) fragmentArr[1]).sync();
                    Toast.makeText(getActivity(), "\u540c\u6b65\u6210\u529f", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "\u540c\u6b65\u5931\u8d25", Toast.LENGTH_SHORT).show();
                }
            }
        }).start(new String[0]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks the fragment as gone for the sync task's view-active check.
        isDestroyed = true;
    }

    /**
     * 展示pop
     * 菜单
     * @param view
     */
    private void showPop(View view) {

        // Content, size, style and listeners are set again on every show, using the one
        // PopupWindow from initData.
        mPopupWindow.setContentView(LayoutInflater.from(getContext()).inflate(R.layout.pop_new_seal, null));
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setAnimationStyle(R.style.pop_add);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // Anchored below the add icon, shifted 100 pixels to the left.
        mPopupWindow.showAsDropDown(view, -100, 0);

        //pop关闭监听
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //pop关闭时屏幕恢复正常
                toggleBright();
            }
        });


        //按钮点击监听
        View parentView = mPopupWindow.getContentView();

        // The camera item always sends type 1, with userType 0 in personal mode and 1 otherwise.
        parentView.findViewById(R.id.pop_new_seal_cam_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isCompany.equals("0")) {

                    startActivity(new Intent(getActivity(), NewSealActivity.class)
                            .putExtra("userType", 0)
                            .putExtra("type",1));
                } else {
                    startActivity(new Intent(getActivity(), NewSealActivity.class)
                            .putExtra("userType", 1)
                            .putExtra("type", 1));
                }
                mPopupWindow.dismiss();
            }
        });

        // The second item is relabelled by mode, and its click sends type 0 in personal mode and
        // type 2 in unit mode.
        if (isCompany.equals("0")){
            ((TextView)parentView.findViewById(R.id.pop_new_seal_album_tv)).setText("\u624b\u5199");
        }else{
            ((TextView)parentView.findViewById(R.id.pop_new_seal_album_tv)).setText("\u76f8\u518c");
        }
        parentView.findViewById(R.id.pop_new_seal_album_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isCompany.equals("0")) {

                    startActivity(new Intent(getActivity(), NewSealActivity.class)
                            .putExtra("userType", 0)
                            .putExtra("type",0));
                } else {
                    startActivity(new Intent(getActivity(), NewSealActivity.class)
                            .putExtra("userType", 1)
                            .putExtra("type", 2));
                }
                mPopupWindow.dismiss();
            }
        });

        // The third item always opens NewSealActivity with userType 1 and no type extra, whatever
        // the mode.
        parentView.findViewById(R.id.pop_new_seal_pic_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), NewSealActivity.class)
                        .putExtra("userType", 1));
                mPopupWindow.dismiss();
            }
        });

    }

    /**
     * 切换屏幕明暗
     */
    private void toggleBright() {
        // Each call animates progress from START_ALPHA to END_ALPHA. With bright false, alpha is
        // 1.7 minus progress, so it runs from 1 down to 0.7 and the window dims. With bright true,
        // alpha follows progress from 0.7 up to 1. The end listener flips bright, so calls
        // alternate between dimming and brightening.
        animUtil.setValueAnimator(START_ALPHA, END_ALPHA, duration);
        animUtil.addUpdateListener(new AnimUtil.UpdateListener() {
            @Override
            public void progress(float progress) {
                //因为要达到效果 alpha 是从 START_ALPHA --- END_ALPHA ---START_ALPHA (暗----亮---恢复到暗)
                bgAlpha = bright ? progress : (START_ALPHA + END_ALPHA - progress);//三目运算 一变一不变
                backgroundAlpha(getActivity(),bgAlpha);
            }
        });
        animUtil.addEndListner(new AnimUtil.EndListener() {
            @Override
            public void endUpdate(Animator animator) {
                //在一次动画结束的时候，翻转状态
                bright = !bright;
            }
        });
        animUtil.startAnimator();

    }

    /**
     * 此方法用于改变背景的透明度，从而达到“变暗”的效果
     */
    private void backgroundAlpha(Activity context, float bgAlpha) {
        // getActivity() returns null once the fragment is detached, so the window is only changed
        // when an activity is present.
        if (context != null) {
            WindowManager.LayoutParams lp = context.getWindow().getAttributes();
            lp.alpha = bgAlpha;
            context.getWindow().setAttributes(lp);
            context.getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}
