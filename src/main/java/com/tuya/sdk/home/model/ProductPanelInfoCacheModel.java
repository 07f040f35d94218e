/*
 * Fetches panel info for a list of products from the server in batches of at most 20 product ids
 * and reports the combined result through one callback. getAllProductPanelInfo gathers the
 * non-empty ids. It makes a single request when there are fewer than 20 ids, and parallel batched
 * requests otherwise. productPanelInfoBatch performs each request and stores every returned bean
 * in the device plugin's panel-info cache. On the batched path, shared success and failure
 * counters wait for every batch to answer. Then returnLastPanelInfoList builds the result by
 * reading each id back from that cache.
 */
package com.tuya.sdk.home.model;

import android.text.TextUtils;

import androidx.collection.SparseArrayCompat;

import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.home.business.HomeListBusiness;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDeviceListManager;
import com.tuya.smart.sdk.bean.ProductBean;
import com.tuya.smart.sdk.bean.ProductPanelInfoBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductPanelInfoCacheModel {

    private static final String TAG = "ProductPanelInfoCacheModel";
    private HomeListBusiness mBusiness;
    /**
     * Upper bound on ids per server request; a batch is sealed as soon as it reaches this size.
     */
    private static final int MAX_PID_LIST_PER_REQUEST = 20;

    public ProductPanelInfoCacheModel() {
        mBusiness = new HomeListBusiness();
    }

    public void getAllProductPanelInfo(List<ProductBean> productBeanList, final ITuyaDataCallback<List<ProductPanelInfoBean>> callback) {
        // Null or empty input returns without calling the callback at all.
        if (null == productBeanList || productBeanList.size() <= 0) {
            return;
        }

        L.d(TAG, "getAllProductPanelInfo:" + productBeanList.size());
        // allPids keeps every id for the single-request path, while pIds holds only the batch
        // currently being filled.
        final List<String> allPids = new ArrayList<>();
        List<String> pIds = new ArrayList<>(MAX_PID_LIST_PER_REQUEST);
        // Batches are keyed from 1 upward by keyBatch, so keyBatch == 1 after the loop means no
        // batch was ever sealed.
        SparseArrayCompat<List<String>> productListBatch = new SparseArrayCompat<>();

        int keyBatch = 1;
        for (ProductBean bean : productBeanList) {
            // Products with an empty id are skipped. If every id is empty, neither branch below
            // runs and the callback is never called.
            if (!TextUtils.isEmpty(bean.getId())) {
                allPids.add(bean.getId());
                pIds.add(bean.getId());
                //分批，每批最多 MAX_PID_LIST_PER_REQUEST 个 pid
                if (pIds.size() >= MAX_PID_LIST_PER_REQUEST) {
                    L.d(TAG, "batch Sufficient, Dump to SparseArrayCompat. pIds.size(): ." + pIds.size());
                    // The sealed list is wrapped read-only and a fresh list is started, so later
                    // adds never change a stored batch.
                    productListBatch.put(keyBatch++, Collections.unmodifiableList(pIds));
                    pIds = new ArrayList<>(MAX_PID_LIST_PER_REQUEST);

                }
            }
        }

        // Example: 15 ids leave keyBatch at 1 with 15 ids in pIds, so one request is made with
        // allPids. Exactly 20 ids seal one batch, raise keyBatch to 2 and leave pIds empty, so the
        // batched path runs with a single batch.
        if (keyBatch == 1 && !pIds.isEmpty()) { // one batch insuff, to last call.
            L.d(TAG, "a batch to get ProductPanelInfoBatch ");
            productPanelInfoBatch(allPids, new ITuyaDataCallback<List<ProductPanelInfoBean>>() {
                @Override
                public void onSuccess(List<ProductPanelInfoBean> result) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }

                @Override
                public void onError(String errorCode, String error) {
                    if (null != callback) {
                        callback.onError(errorCode, error);
                    }
                }
            });
        } else if (keyBatch > 1) {
            //dump the insuff list to productListBatch,
            if (!pIds.isEmpty()) {
                // Example: 45 ids give batches 1 and 2 of 20 ids each in the loop, and the 5
                // leftover ids are stored here as batch 3.
                productListBatch.put(keyBatch++, Collections.unmodifiableList(pIds));
            }
            L.d(TAG, productListBatch.size() + " batch to get ProductPanelInfoBatch ");
            getProductPanelInfoBeanEachByBatch(productListBatch, new ITuyaDataCallback<List<ProductPanelInfoBean>>() {
                @Override
                public void onSuccess(List<ProductPanelInfoBean> result) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }

                @Override
                public void onError(String errorCode, String error) {
                    if (null != callback) {
                        callback.onError(errorCode, error);
                    }
                }
            });
        }
    }


    /**
     * 多批次同时请求网络
     *
     * @param productListBatch   批次pid
     * @param listITuyaDataCallback 回调
     */
    private void getProductPanelInfoBeanEachByBatch(SparseArrayCompat<List<String>> productListBatch, final ITuyaDataCallback<List<ProductPanelInfoBean>> listITuyaDataCallback) {
        if (null == productListBatch || productListBatch.isEmpty()) {
            L.e(TAG, "geProductPanelInfoBeanEachByBatch: productListBatch is empty, no batch!");
            return;
        }
        // Index 0 counts successful batches and index 1 counts failed ones. The array lets the
        // anonymous callbacks update shared counts, and the sum reaching batchSize marks the last
        // reply.
        final int[] batchRequired = {0, 0};
        final int batchSize = productListBatch.size();
        for (int i = 0; i < batchSize; i++) {
            int keyBatch = productListBatch.keyAt(i);
            List<String> pIds = productListBatch.get(keyBatch);
            L.d(TAG, "keyBatch: " + keyBatch + ", pIds: " + pIds.size());
            // Every batch request is started in this loop without waiting for earlier ones, so
            // replies may arrive in any order.
            productPanelInfoBatch(pIds, new ITuyaDataCallback<List<ProductPanelInfoBean>>() {
                @Override
                public void onSuccess(List<ProductPanelInfoBean> result) {
                    batchRequired[0]++;
                    if (batchRequired[0] + batchRequired[1] == batchSize) {// 最后一个成功 成功
                        L.d(TAG, "getProductPanelInfoBeanEachByBatch last succeed");
                        // Batch results are not merged here; the final list is read back from the
                        // panel-info cache filled by productPanelInfoBatch.
                        returnLastPanelInfoList(productListBatch, listITuyaDataCallback);
                    }
                }

                @Override
                public void onError(String errorCode, String error) {
                    batchRequired[1]++;
                    if (batchRequired[0] + batchRequired[1] == batchSize) {// 部分成功，部分失败，则将成功的返回
                        // If at least one batch succeeded, the failure is dropped and the cached
                        // results are returned. Example: with 3 batches answering success,
                        // failure, failure, the counts end at 1 and 2, and onSuccess is called.
                        if (batchRequired[0] > 0) {
                            L.d(TAG, "getProductPanelInfoBeanEachByBatch last failed, but Succeeded before");
                            returnLastPanelInfoList(productListBatch, listITuyaDataCallback);
                        } else if (batchRequired[1] == batchSize) { // 全部失败
                            L.e(TAG, "getProductPanelInfoBeanEachByBatch all batch failed!!! ");
                            if (listITuyaDataCallback != null) {
                                // Only the error of the last failing batch is forwarded.
                                listITuyaDataCallback.onError(errorCode, error);
                            }
                        }
                    }
                }
            });
        }
    }

    private void productPanelInfoBatch(List<String> pIdList, final ITuyaDataCallback<List<ProductPanelInfoBean>> listITuyaDataCallback) {
        mBusiness.getPanelInfoBeanBatch(pIdList, new Business.ResultListener<ArrayList<ProductPanelInfoBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<ProductPanelInfoBean> productList, String errorMsg) {
                if (listITuyaDataCallback != null) {
                    listITuyaDataCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<ProductPanelInfoBean> productList, String errorMsg) {
                // Each returned bean is stored in the device instance's cache with a null first
                // argument, and returnLastPanelInfoList later looks them up there by product id.
                ITuyaDeviceListManager deviceInstance = PluginManager.service(ITuyaDevicePlugin.class).getTuyaSmartDeviceInstance();
                if (null != productList && productList.size() > 0) {
                    for (ProductPanelInfoBean bean : productList) {
                        deviceInstance.putDeviceProductPanelInfoBean(null, bean);
                    }
                    if (listITuyaDataCallback != null) {
                        listITuyaDataCallback.onSuccess(productList);
                    }
                } else if (listITuyaDataCallback != null) { // 成功但没有产品
                    // A success with no products still reports success, with an empty list, so the
                    // batch counting in the caller records it as a success.
                    listITuyaDataCallback.onSuccess(new ArrayList<ProductPanelInfoBean>());
                }
            }
        });
    }

    private void returnLastPanelInfoList(SparseArrayCompat<List<String>> productListBatch, ITuyaDataCallback<List<ProductPanelInfoBean>> callback) {
        List<ProductPanelInfoBean> result = new ArrayList<>();
        // Batches are flattened in ascending key order, so the result follows the batch order of
        // the input ids. Ids with no cached bean are skipped rather than reported.
        final int maxSize = productListBatch.size();
        List<String> sParam = new ArrayList<>();
        for (int i = 0; i < maxSize; i++) {
            int key = productListBatch.keyAt(i);
            List<String> pIds = productListBatch.get(key);
            if (pIds != null) {
                sParam.addAll(pIds);
            }
        }
        ITuyaDeviceListManager listManager = PluginManager.service(ITuyaDevicePlugin.class).getTuyaSmartDeviceInstance();
        for (String sp : sParam) {
            ProductPanelInfoBean bean = listManager.getDeviceProductPanelInfoBean(sp);
            if (bean != null) {
                result.add(bean);
            }
        }
        if (callback != null) {
            callback.onSuccess(result);
        }
    }
}
