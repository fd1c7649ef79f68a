package com.codbking.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.codbking.widget.bean.DateType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Stands in for the date picker dialog (com.codbking.widget, not served): the platform's date and
 * time pickers (the time one for TYPE_ALL, TYPE_YMDHM, TYPE_YMDH, TYPE_HM), years limited to now
 * +- yearLimit, the picked moment shown in the message format, "确定" hands it to the sure listener.
 */
public class DatePickDialog extends Dialog {
    private int yearLimit = 10;
    private String title = "", format = "yyyy-MM-dd HH:mm";
    private DateType type = DateType.TYPE_ALL;
    private OnChangeLisener changeLisener;
    private OnSureLisener sureLisener;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private TextView message;

    public DatePickDialog(Context context) {
        super(context);
    }

    public void setYearLimt(int yearLimit) {
        this.yearLimit = yearLimit;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(DateType type) {
        this.type = type;
    }

    public void setMessageFormat(String format) {
        this.format = format;
    }

    public void setOnChangeLisener(OnChangeLisener lisener) {
        changeLisener = lisener;
    }

    public void setOnSureLisener(OnSureLisener lisener) {
        sureLisener = lisener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTitle(title);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(getContext());
        root.addView(message);
        Calendar now = Calendar.getInstance();
        datePicker = new DatePicker(getContext());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -yearLimit);
        datePicker.setMinDate(c.getTimeInMillis());
        c.add(Calendar.YEAR, 2 * yearLimit);
        datePicker.setMaxDate(c.getTimeInMillis());
        datePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), (v, y, m, d) -> changed());
        if (type != DateType.TYPE_HM) {
            root.addView(datePicker);
        }
        timePicker = new TimePicker(getContext());
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener((v, h, m) -> changed());
        if (type != DateType.TYPE_YMD) {
            root.addView(timePicker);
        }
        Button sure = new Button(getContext());
        sure.setText("确定");
        sure.setOnClickListener(v -> {
            dismiss();
            if (sureLisener != null) {
                sureLisener.onSure(getDate());
            }
        });
        root.addView(sure);
        setContentView(root);
        changed();
    }

    /** The picked moment. */
    public Date getDate() {
        Calendar c = Calendar.getInstance();
        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(),
                type == DateType.TYPE_YMDH ? 0 : timePicker.getMinute(), 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private void changed() {
        if (timePicker == null) {
            return;
        }
        Date date = getDate();
        message.setText(new SimpleDateFormat(format).format(date));
        if (changeLisener != null) {
            changeLisener.onChanged(date);
        }
    }
}
