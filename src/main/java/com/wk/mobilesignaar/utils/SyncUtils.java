/*
 * Narrows the device's PDF seals to those a user may use, in three passes. The first matches each
 * seal's binding-certificate given name against certificate names taken from the user's set. The
 * second keeps only listed serial numbers, if any are given. The third keeps only seals whose
 * serial appears in the server's authorization list. getSplitStr turns the set's "name--serial"
 * entries into comma-joined strings that the passes split again, and each surviving seal is
 * wrapped in a PDFSealModel.
 */
package com.wk.mobilesignaar.utils;

import android.support.annotation.NonNull;
import android.util.Log;

import com.quasadex.pdf.seal.IPDFSeal;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFException;
import com.wk.mobilesignaar.bean.GetSealAuthListBean;
import com.wk.mobilesignaar.bean.PDFSealModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 客户端同步印章工具类
 */

public class SyncUtils {

    private static final String SPLITTER = "--";

    public static List<PDFSealModel> filterSealList(GetSealAuthListBean originBean, Set<String> sealAuthListSet) {
        //根据用户的印章过滤，先按证书CN，再按印章sn
        String authSN = getSplitStr(sealAuthListSet, ",", SPLITTER, 1);
        // Example: a set {"CN1--S1", "CN2--S2"} gives authCN "CN1,CN2" and authSN "S1,S2", in the
        // set's iteration order. With a null or empty set both are "", so the single-name branch
        // keeps only seals whose given name is empty, and no serial filter applies.
        String authCN = getSplitStr(sealAuthListSet, ",", SPLITTER, 0);
        List<IPDFSeal> AllSealList = PDFApplication.getSealList();
        //1、查询CN
        List<IPDFSeal> sealCN = new ArrayList<>();
        //如果传了sn，下面过滤会再找一遍sn的
        List<IPDFSeal> sealList = new ArrayList<>();
        //如果有，分割多证书
        if (authCN.contains(",")) {
            String[] certs = authCN.split(",");
            for (int i = 0; i < certs.length; i++) {
                for (IPDFSeal seal : AllSealList) {
                    try {
                        // A seal whose binding certificate throws PDFException is logged and
                        // skipped, and the loop goes on with the next seal.
                        if (seal.getBindingCert().getCertGivenName().equals(certs[i])) {
                            sealCN.add(seal);
                        }
                    } catch (PDFException e) {
                        e.printStackTrace();
                    }
                }
            }
            //单证书
        } else {
            for (IPDFSeal seal : AllSealList) {
                try {
                    if (seal.getBindingCert().getCertGivenName().equals(authCN)) {
                        sealCN.add(seal);
                    }
                } catch (PDFException e) {
                    e.printStackTrace();
                }
            }
        }

        //2、过滤sn//有传sn//有分割sn
        if (!authSN.equals("")) {
            if (authSN.contains(",")) {
                String[] sn = authSN.split(",");
                for (int i = 0; i < sn.length; i++) {
                    for (IPDFSeal seal : sealCN) {
                        if (seal.getSerialNumber().equals(sn[i])) {
                            sealList.add(seal);
                        }
                    }
                }
            }
            //单sn
            else {
                for (IPDFSeal seal : sealCN) {
                    if (seal.getSerialNumber().equals(authSN)) {
                        sealList.add(seal);
                    }
                }
            }
        }
        //没有传sn，直接保留CN的
        else {
            sealList.addAll(sealCN);
        }

        //保证过滤后sealList没有重复的存在
        HashSet<IPDFSeal> h = new HashSet<IPDFSeal>(sealList);
        sealList.clear();
        sealList.addAll(h);

        List<PDFSealModel> PDFSealModelList = new ArrayList<PDFSealModel>();
        //只保留服务器授权列表中存在的印章
        for (IPDFSeal ipdfSeal : sealList) {
            // For each seal, every server authorization group is checked. A model is added for
            // each detail entry whose serial equals the seal's, so a serial listed more than once
            // yields more than one model. A group with no match only logs the serial.
            for (GetSealAuthListBean.DataBean.SealAuthListBean seals : originBean.getData().getSealAuthList()) {
                boolean isEqual = false;
                for (GetSealAuthListBean.DataBean.SealAuthListBean.SealDetailAuthListBean uuid : seals.getSealDetailAuthList()) {
                    if (uuid.getSealSn().equals(ipdfSeal.getSerialNumber())) {
                        isEqual = true;
                        PDFSealModel pdfSealModel = new PDFSealModel();
                        pdfSealModel.setIpdfSeal(ipdfSeal);
                        PDFSealModelList.add(pdfSealModel);
                    }
                }
                //没有匹配上的印章只记录日志
                if (!isEqual) {
                    Log.e("检验", "" + ipdfSeal.getSerialNumber());
                }
            }
        }
        return PDFSealModelList;
    }

    /**
     * 将authSealSNSet中的数据根据splitter分割
     */
    private static String getSplitStr(Collection<String> src, @NonNull String
            splitter, @NonNull String splitter1, int num) {
        // Only entries containing splitter1 contribute; the chosen part (num 0 before it, 1 after
        // it) is appended with splitter, and the trailing splitter is cut off at the end. Example:
        // {"A--1", "B"} with num 1 gives "1".
        String result = "";
        if (src == null || src.size() == 0)
            return result;
        StringBuilder authSealSNStr = new StringBuilder();
        for (String data : src) {
            if (data.contains(splitter1)) {
                String datasplit = data.split(splitter1)[num];
                authSealSNStr.append(datasplit).append(splitter);
            }
        }

        result = authSealSNStr.toString();
        if (result.isEmpty())
            return result;
        return result.substring(0, result.length() - splitter.length());
    }
}
