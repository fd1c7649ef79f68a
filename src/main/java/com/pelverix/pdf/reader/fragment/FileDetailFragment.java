/*
 * Shows the name, last-modified time, size and full path of the file whose path the host activity
 * received under the FILE_PATH extra. initView reads this metadata once, when the view is created,
 * and nothing refreshes it afterwards; initData and onClick do nothing.
 */
package com.pelverix.pdf.reader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.base.BaseFragment;
import com.pelverix.pdf.reader.widget.togglebutton.ToggleButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileDetailFragment extends BaseFragment {

    ToggleButton mSvsEnable;

    ToggleButton mTimeStampEnable;

    ToggleButton mTimeShowEnable;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_file_detail, container, false);

        initView(view);
        initData();

        return view;
    }

    @Override
    public void initView(View view) {

        // The path comes from the host activity's intent rather than fragment arguments, so the
        // activity must have been started with this extra.
        String filePath = getActivity().getIntent().getStringExtra("FILE_PATH");
        File file = new File(filePath);

        ((TextView) view.findViewById(R.id.tv_file_detail_file_name)).setText(file.getName());
        ((TextView) view.findViewById(R.id.tv_file_detail_file_lasttime)).setText(formatTime(file.lastModified()));
        ((TextView) view.findViewById(R.id.tv_file_detail_file_size)).setText(formatSize(file.length()));
        ((TextView) view.findViewById(R.id.tv_file_detail_file_location)).setText(filePath);

    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {


    }

    private String formatTime(long time) {

        Date date = new Date(time);
        // Three spaces separate date and time in the output. A file that does not exist reports a
        // last-modified time of 0, which formats as the epoch in the device's time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd   HH:mm:ss", Locale.CHINA);
        return sdf.format(date);
    }

    private String formatSize(long len) {

        String fileLen;

        // Integer division truncates: 1536 gives "1KB" and 5,000,000 gives "4MB". Every length of
        // 1024 * 1024 or more goes to the MB branch.
        if ((len >= 0) && (len < 1024))

            fileLen = String.format("%dBytes", len);

        else if ((len >= 1024) && (len < (1024 * 1024)))

            fileLen = String.format("%dKB", len / 1024);

        else

            fileLen = String.format("%dMB", len / (1024 * 1024));

        return fileLen;
    }

}
