/*
 * Wraps scene-related server calls, one method per call. Each method builds an ApiParams from an
 * API name and version, sets isSessionRequire and the home id where needed, and adds body fields.
 * It then passes the params and the caller's ResultListener to one of the inherited Business
 * helpers. The helper follows the listener's type: asyncArrayList with an element class for lists,
 * asyncRequest with a class for single objects, and asyncRequestBoolean for yes/no outcomes. The
 * methods do not call each other, and several pairs share an API name, differing only in version,
 * body keys, or whether gid is set.
 */
package com.tuya.smart.scene.lib.service

import com.tuya.smart.android.base.ApiParams
import com.tuya.smart.android.network.Business
import com.tuya.smart.android.network.TuyaApiParams
import com.tuya.smart.scene.model.NormalScene
import com.tuya.smart.scene.model.RecommendScene
import com.tuya.smart.scene.model.action.SMSServiceInfo
import com.tuya.smart.scene.model.action.ServiceInfo
import com.tuya.smart.scene.model.action.ServiceLeftTime
import com.tuya.smart.scene.model.action.VoiceServiceInfo
import com.tuya.smart.scene.model.condition.ConditionItemDetail
import com.tuya.smart.scene.model.condition.ConditionItemList
import com.tuya.smart.scene.model.condition.LocationCity
import com.tuya.smart.scene.model.device.ActionDeviceDataPointList
import com.tuya.smart.scene.model.device.ActionDeviceGroupId
import com.tuya.smart.scene.model.device.FaceDeviceMember
import com.tuya.smart.scene.model.device.StandardSceneInfo
import com.tuya.smart.scene.model.edit.SceneStyle
import com.tuya.smart.scene.model.ext.BannerList
import com.tuya.smart.scene.model.ext.CountLimit
import com.tuya.smart.scene.model.ext.ProductUrl
import com.tuya.smart.scene.model.log.ExecuteLogDetail
import com.tuya.smart.scene.model.log.ExecuteLogList
import com.tuya.smart.scene.model.recommend.RecommendPlainScene
import com.tuyasmart.stencil.bean.location.LocationComplianceBean

/**
 * Extends Business so the methods can reach the inherited asyncRequest, asyncArrayList and
 * asyncRequestBoolean helpers. The class declares no fields, so calls made through it share no
 * state defined here.
 */
class SceneBusiness : Business() {

    //<editor-fold desc="Basic Function">
    fun getActionDeviceDpAll(deviceId: String, listener: ResultListener<ArrayList<ActionDeviceDataPointList>>) {
        // Asks for the data points one device offers as actions. getActionGroupDeviceDpAll uses
        // the same API and version, and only the body key tells the server which kind of id it
        // got: devId here, groupId there.
        ApiParams("tuya.m.linkage.function.list", "3.0").apply {
            isSessionRequire = true
            putPostData("devId", deviceId)
            // The element class tells asyncArrayList what each returned entry is and must match
            // the ArrayList<ActionDeviceDataPointList> the listener expects. When one is changed,
            // the other must change with it.
            asyncArrayList(this, ActionDeviceDataPointList::class.java, listener)
        }
    }

    fun getActionGroupDeviceDpAll(groupDeviceId : String, listener: ResultListener<ArrayList<ActionDeviceDataPointList>>) {
        ApiParams("tuya.m.linkage.function.list", "3.0").apply {
            isSessionRequire = true
            putPostData("groupId", groupDeviceId)
            asyncArrayList(this, ActionDeviceDataPointList::class.java, listener)
        }
    }

    /**
     * Runs a scene once by its rule id. The outcome arrives as a Boolean through
     * asyncRequestBoolean rather than as a parsed object.
     */
    fun executeScene(sceneId: String, listener: ResultListener<Boolean>) {
        ApiParams("tuya.m.linkage.rule.trigger", "1.0").apply {
            isSessionRequire = true
            putPostData("ruleId", sceneId)
            asyncRequestBoolean(this, listener)
        }
    }

    /**
     * Uses the same remove API as deleteScene but also sets gid to the home id, tying the request
     * to that home. deleteScene sends the rule id alone.
     */
    fun deleteSceneWithHomeId(homeId: Long, sceneId: String, listener: ResultListener<Boolean>) {
        ApiParams("tuya.m.linkage.rule.remove", "1.0").apply {
            isSessionRequire = true
            gid = homeId
            putPostData("ruleId", sceneId)
            asyncRequestBoolean(this, listener)
        }
    }

    fun deleteScene(sceneId: String, listener: ResultListener<Boolean>) {
        ApiParams("tuya.m.linkage.rule.remove", "1.0").apply {
            isSessionRequire = true
            putPostData("ruleId", sceneId)
            asyncRequestBoolean(this, listener)
        }
    }



    /**
     * ruleIds is a single String, not a list, so the caller must join several ids into it
     * beforehand. Both ruleIds and listener may be null and are passed on unchanged.
     */
    fun deleteBatchSceneData(homeId: Long, ruleIds: String?, listener: ResultListener<Boolean>?) {
        ApiParams("tuya.m.linkage.rule.removeBatch", "1.0").apply {
            isSessionRequire = true
            gid = homeId
            putPostData("ruleIds", ruleIds)
            asyncRequestBoolean(this, listener)
        }
    }

    /**
     * Lists the scenes of a home using version 4.0 of the simple query. relationId is carried in
     * the gid property, not in the body.
     */
    fun getSimpleSceneAll(relationId: Long, listener: ResultListener<ArrayList<NormalScene>>) {
        ApiParams("tuya.m.linkage.rule.simple.query","4.0").apply {
            isSessionRequire = true
            gid = relationId
            asyncArrayList(this, NormalScene::class.java, listener)
        }
    }

    /**
     * Returns the full rule for one scene as the same NormalScene type that saveScene and
     * modifyScene send back as ruleExpr.
     */
    fun getSceneDetail(relationId: Long, sceneId: String, listener: ResultListener<NormalScene>) {
        ApiParams("tuya.m.linkage.rule.detail.find", "2.0").apply {
            isSessionRequire = true
            gid = relationId
            putPostData("ruleId", sceneId)
            asyncRequest(this, NormalScene::class.java, listener)
        }
    }

    /**
     * Creates a rule: the whole NormalScene goes in as ruleExpr and the home comes from gid, with
     * no id key. modifyScene uses the same API and version but sends id and no gid.
     */
    fun saveScene(relationId: Long, sceneData: NormalScene, listener: ResultListener<NormalScene>) {
        ApiParams("tuya.m.linkage.rule.save", "5.0").apply {
            putPostData("ruleExpr", sceneData)
            gid = relationId
            isSessionRequire = true
            asyncRequest(this, NormalScene::class.java, listener)
        }
    }

    /**
     * Sends the rule id next to ruleExpr and sets no gid. As in saveScene, the listener gets the
     * saved rule parsed back as a NormalScene.
     */
    fun modifyScene(sceneId: String, sceneData: NormalScene, listener: ResultListener<NormalScene>) {
        ApiParams("tuya.m.linkage.rule.save", "5.0").apply {
            isSessionRequire = true
            putPostData("id", sceneId)
            putPostData("ruleExpr", sceneData)
            asyncRequest(this, NormalScene::class.java, listener)
        }
    }
    //</editor-fold>


    //<editor-fold desc="Condition Function">
    fun getConditionDeviceDpAll(deviceId: String, listener: ResultListener<ArrayList<ConditionItemDetail>>) {
        // Lists the conditions a device can trigger on, one ConditionItemDetail per entry. It
        // takes only a device id and has no group variant.
        ApiParams("tuya.m.linkage.condition.source", "4.0").apply {
            putPostData("devId", deviceId)
            isSessionRequire = true
            asyncArrayList(this, ConditionItemDetail::class.java, listener)
        }
    }

    /**
     * sourceType defaults to "condition" but comes before listener. Positional arguments can't
     * skip a middle parameter, so a caller that wants the default must pass listener by name.
     */
    fun getConditionDeviceAll(relationId: Long, sourceType: String = "condition", listener: ResultListener<ArrayList<String>>) {
        ApiParams("tuya.m.linkage.dev.list", "2.0").apply {
            isSessionRequire = true
            // relationId goes into the body under the key gid instead of through the gid property
            // used by most methods here. getActionDeviceAll and getFaceMemberAll do the same, so
            // switching to the property would change the request the server receives.
            putPostData("gid", relationId)
            putPostData("sourceType", sourceType)
            asyncArrayList(this, String::class.java, listener)
        }
    }
    //</editor-fold>

    //<editor-fold desc="Action Function">
    fun getActionDeviceAll(relationId: Long, listener: ResultListener<ActionDeviceGroupId>) {
        // Returns a single ActionDeviceGroupId object rather than a list. The home id travels in
        // the body, as in getConditionDeviceAll.
        ApiParams("tuya.m.linkage.dev.group.list", "3.0").apply {
            isSessionRequire = true
            putPostData("gid", relationId)
            asyncRequest(this, ActionDeviceGroupId::class.java, listener)
        }
    }

    /**
     * type defaults to 11 and is sent as given. The default comes before listener, so callers can
     * skip it only by naming the listener argument.
     */
    fun getLockOrFaceDeviceAll(relationId: Long, type: Int = 11, listener: ResultListener<ArrayList<String>>) {
        ApiParams("tuya.m.linkage.cond.dev.list", "1.0").apply {
            isSessionRequire = true
            gid = relationId
            putPostData("type", type)
            asyncArrayList(this, String::class.java, listener)
        }
    }
    //</editor-fold>

    //<editor-fold desc="Weather">
    fun getLocalByCoordinate(lon: String, lat: String, listener: ResultListener<LocationCity>) {
        // This lookup and getLocalByCityId don't set isSessionRequire, unlike getLocalCityAll
        // beside them.
        ApiParams("tuya.p.weather.city.info.position", "1.0").apply {
            putPostData("lon", LocationComplianceBean.preciseDecimalPoints(lon.toDouble()).toString())
            putPostData("lat", LocationComplianceBean.preciseDecimalPoints(lat.toDouble()).toString())
            asyncRequest(this, LocationCity::class.java, listener)
        }
    }

    /**
     * Lists the cities for one country code and, unlike the lookups by coordinate and by city id,
     * requires a session.
     */
    fun getLocalCityAll(countryCode: String, listener: ResultListener<ArrayList<LocationCity>>) {
        ApiParams("tuya.p.weather.city.info.list", "1.0").apply {
            putPostData("countryCode", countryCode)
            isSessionRequire = true
            asyncArrayList(this, LocationCity::class.java, listener)
        }
    }

    /**
     * The listener may be null here and is passed to asyncRequest as is.
     */
    fun getLocalByCityId(cityId: Long, listener: ResultListener<LocationCity>?) {
        ApiParams("tuya.p.weather.city.info.id", "1.0").apply {
            putPostData("cityId", cityId)
            asyncRequest(this, LocationCity::class.java, listener)
        }
    }

    /**
     * Sends the home in gid plus two display options from the caller. condAbility is fixed at 6L
     * on every call and cannot be set by the caller.
     */
    fun getConditionAll(
        relationId: Long,
        showFahrenheit: Boolean,
        windSpeedUnit: String?,
        listener: ResultListener<ConditionItemList>
    ) {
        //获取所有的条件列表
        ApiParams("tuya.m.linkage.condition.all", "3.0").apply {
            isSessionRequire = true
            gid= relationId
            putPostData("condAbility", 6L)
            putPostData("showFahrenheit", showFahrenheit)
            // A null windSpeedUnit becomes an empty string, so the key is always in the body. In
            // contrast, lastRecordTime and ruleExpr elsewhere are left out when null.
            putPostData("windSpeedUnit", windSpeedUnit ?: "")
            asyncRequest(this, ConditionItemList::class.java, listener)
        }
    }
    //</editor-fold>

    //<editor-fold desc="alterApi">
    fun sortSceneList(relationId: Long, sceneIds : List<String>, listener: ResultListener<Boolean>) {
        // The ids are sent in the order given under sortedRuleIds. This call sets no session flag
        // and reads its reply through asyncRequest with Boolean::class.java instead of
        // asyncRequestBoolean.
        ApiParams("tuya.m.linkage.rule.sort", "1.0").apply {
            gid = relationId
            putPostData("sortedRuleIds", sceneIds)
            asyncRequest(this, Boolean::class.java, listener)
        }
    }

    fun enableAutomation(sceneId: String, listener: ResultListener<Boolean>) {
        ApiParams("tuya.m.linkage.rule.enable", "1.0").apply {
            // The string template yields the same text as sceneId, so the body holds the id
            // unchanged.
            putPostData("ruleId", "${sceneId}")
            asyncRequest(this, Boolean::class.java, listener)
        }
    }

    /**
     * Sends the same body as enableAutomation to the disable API. Neither of the two sets
     * isSessionRequire.
     */
    fun disableAutomation(sceneId: String, listener: ResultListener<Boolean>) {
        ApiParams("tuya.m.linkage.rule.disable", "1.0").apply {
            putPostData("ruleId", "${sceneId}")
            asyncRequest(this, Boolean::class.java, listener)
        }
    }

    /**
     * Version 2.0 of the enable API adds a time value that the version 1.0 call in
     * enableAutomation lacks. time is an Int and is sent with no conversion.
     */
    fun enableAutomationWithTime(sceneId: String, time : Int, listener: ResultListener<Boolean>) {
        ApiParams("tuya.m.linkage.rule.enable", "2.0").apply {
            putPostData("ruleId", "${sceneId}")
            putPostData("time", time)
            asyncRequest(this, Boolean::class.java, listener)
        }
    }

    fun getStandardInfo(meshIds: List<String>, listener: ResultListener<ArrayList<StandardSceneInfo>>) {
        ApiParams("tuya.m.device.scene.group.alloc", "1.0").apply {
            // The meshIds list is sent under the key gwIds, so the body key differs from the
            // parameter name.
            putPostData("gwIds", meshIds)
            asyncArrayList(this, StandardSceneInfo::class.java, listener)
        }
    }

    fun getSceneStyle(listener: ResultListener<SceneStyle>) {
        // Takes nothing but the listener; the request carries no body fields of its own.
        ApiParams("tuya.m.linkage.res.cover.list","2.0").apply {
            isSessionRequire = true
            asyncRequest(this, SceneStyle::class.java, listener)
        }
    }
    //</editor-fold>


    //<editor-fold desc="Recommend">

    fun getRecommendAll(relationId: Long, listener: ResultListener<ArrayList<RecommendScene>>) {
        // Version 3.0 lists recommendations for a home. getRecommendsByDevice calls version 4.0 of
        // the same API and narrows the result with devId and size.
        ApiParams("tuya.m.linkage.recom.rule.list","3.0").apply {
            isSessionRequire = true
            gid = relationId
            asyncArrayList(this, RecommendScene::class.java, listener)
        }
    }

    fun getRecommendsByDevice(relationId: Long, deviceId: String, size: Int, listener: ResultListener<ArrayList<RecommendScene>>) {
        ApiParams(
            "tuya.m.linkage.recom.rule.list",
            "4.0"
        ).apply {
            isSessionRequire = true
            gid = relationId
            putPostData("devId", deviceId)
            putPostData("size", size)
            asyncArrayList(this, RecommendScene::class.java, listener)
        }
    }

    /**
     * devIds is a single String, so the caller must join several device ids into it beforehand.
     * source is sent as given.
     */
    fun requestRecommendSceneWithDeviceIds(
        relationId: Long,
        devIds: String,
        source: Int,
        listener: ResultListener<ArrayList<RecommendPlainScene>>
    ) {
        ApiParams(
            "tuya.m.linkage.recommend.dev.list",
            "1.0"
        ).apply {
            isSessionRequire = true
            gid = relationId
            putPostData("devIds", devIds)
            putPostData("source", source)
            asyncArrayList(this, RecommendPlainScene::class.java, listener)
        }
    }

    fun requestRecommendDetail(relationId: Long, sceneId: String, listener: ResultListener<RecommendScene>?) {
        ApiParams(
            "tuya.m.linkage.recommend.detail",
            "1.0"
        ).apply {
            isSessionRequire = true
            gid = relationId
            //sceneId: 推荐场景id
            putPostData("id", sceneId)
            asyncRequest(this, RecommendScene::class.java, listener)
        }
    }

    //处理推荐场景
    fun handleRecommend(relationId: Long, sceneId: String, action : String = "save", sceneData: NormalScene?, listener: ResultListener<Boolean>) {
        // action defaults to "save". When sceneData is null, the ruleExpr key is left out of the
        // body entirely rather than sent empty, so only a non-null NormalScene reaches the server.
        ApiParams(
            "tuya.m.linkage.recom.rule.handle",
            "2.0"
        ).apply {
            gid = relationId
            isSessionRequire = true
            putPostData("recomRuleId", sceneId)
            putPostData("action", action)
            sceneData?.let {
                putPostData("ruleExpr", it)
            }
            asyncRequestBoolean(this, listener)
        }
    }

    /**
     * Uses the top.recommend list API with no fields beyond gid. unlikeRecommend removes entries
     * through the matching remove API of the same top list.
     */
    fun getHomeRecommend(relationId: Long, listener: ResultListener<ArrayList<RecommendScene>>) {
        //获取首页推荐提醒
        ApiParams(
            "tuya.m.linkage.top.recommend.rule.list",
            "1.0"
        ).apply {
            isSessionRequire = true
            gid = relationId
            asyncArrayList(this, RecommendScene::class.java, listener)
        }
    }

    /**
     * recommendId is a Long, while the other recommendation calls here pass their ids as Strings.
     */
    fun unlikeRecommend(relationId: Long, recommendId: Long, listener: ResultListener<Boolean>) {
        //recommendId: 推荐id
        ApiParams(
            "tuya.m.linkage.top.recommend.rule.remove",
            "1.0"
        ).apply {
            gid = relationId
            isSessionRequire = true
            putPostData("recommendId", recommendId)
            asyncRequestBoolean(this, listener)
        }
    }

    /**
     * Reads the auth.child.rule API and parses each entry as a NormalScene. No cache is kept in
     * this class.
     */
    fun getSceneALlMemberCache(relationId: Long, listener: ResultListener<ArrayList<NormalScene>>?) {
        ApiParams(
            "tuya.m.linkage.auth.child.rule",
            "1.0"
        ).apply {
            isSessionRequire = true
            gid = relationId
            asyncArrayList(this, NormalScene::class.java, listener)
        }
    }
    //</editor-fold>

    //<editor-fold desc="Execute Log">
    fun requireRecommendMatch(relationId: Long, listener: ResultListener<Boolean>) {
        // Version 1.0 sends only the home. requireRecommendMatchTwo calls version 2.0 and also
        // sends useCache as false.
        ApiParams(
            "tuya.m.linkage.recom.library.match",
            "1.0"
        ).apply {
            isSessionRequire = true
            gid = relationId
            asyncRequestBoolean(this, listener)
        }
    }

    fun requireRecommendMatchTwo(relationId: Long, listener: ResultListener<Boolean>) {
        ApiParams(
            "tuya.m.linkage.recom.library.match",
            "2.0"
        ).apply {
            isSessionRequire = true
            gid = relationId
            putPostData("useCache", false) //useCache 是否使用缓存,true-使用缓存 false-不使用缓存
            asyncRequestBoolean(this, listener)
        }
    }


    /**
     * startTime, endTime and size are always sent as given, together with the home in gid.
     */
    fun getExecuteLogAll(
        relationId: Long,
        startTime: Long,
        endTime: Long,
        size: Int,
        lastId: String?,
        lastRecordTime: Long?,
        listener: ResultListener<ExecuteLogList>
    ) {
        ApiParams(
            "tuya.m.linkage.log.info.query",
            "1.0"
        ).apply {
            isSessionRequire = true
            gid = relationId
            putPostData("startTime", startTime)
            putPostData("endTime", endTime)
            putPostData("size", size)
            // A null lastId is sent as an empty string, while a null lastRecordTime drops its key
            // entirely. A call with both null therefore sends lastId "" and no lastRecordTime.
            putPostData("lastId", lastId ?: "")

            lastRecordTime?.let {
                putPostData("lastRecordTime", it)
            }
            asyncRequest(this, ExecuteLogList::class.java, listener)
        }
    }

    /**
     * Has the same fields and null handling as getExecuteLogAll, but is narrowed to one device by
     * devId and goes to the dev.query API.
     */
    fun getDeviceLogAll(
        relationId: Long, deviceId: String,
        startTime: Long,
        endTime: Long,
        size: Int,
        lastId: String?,
        lastRecordTime: Long?,
        listener: ResultListener<ExecuteLogList>
    ) {
        ApiParams(
            "tuya.m.linkage.log.info.dev.query",
            "1.0"
        ).apply {
            isSessionRequire = true
            gid = relationId
            putPostData("devId", deviceId)
            putPostData("startTime", startTime)
            putPostData("endTime", endTime)
            putPostData("size", size)
            putPostData("lastId", lastId ?: "")
            lastRecordTime?.let {
                putPostData("lastRecordTime", it)
            }
            asyncRequest(this, ExecuteLogList::class.java, listener)
        }
    }

    /**
     * eventId may be null and goes into the body without the empty-string fallback used for
     * lastId. returnType is a Long sent as given.
     */
    fun getExecuteLogDetail(relationId: Long, eventId: String?, startTime: Long, endTime: Long, returnType: Long, listener: ResultListener<ArrayList<ExecuteLogDetail>>) {
        ApiParams(
            "tuya.m.linkage.log.detail.query",
            "1.0"
        ).apply {
            isSessionRequire = true
            gid = relationId
            putPostData("eventId", eventId)
            putPostData("startTime", startTime)
            putPostData("endTime", endTime)
            putPostData("returnType", returnType)
            asyncArrayList(this, ExecuteLogDetail::class.java, listener)
        }
    }
    //</editor-fold>

    //<editor-fold desc="Add Service">
    //手机获取剩余次数
    fun getMobileLeftTimes(listener: ResultListener<ServiceLeftTime>) {
        // Needs only the session and returns a single ServiceLeftTime.
        ApiParams(
            "tuya.m.mobile.voice.times.count",
            "1.0"
        ).apply {
            isSessionRequire = true
            asyncRequest(this, ServiceLeftTime::class.java, listener)
        }
    }

    //短信服务剩余次数
    fun getSMSLeftTimes(listener: ResultListener<ServiceLeftTime>) {
        // Returns the same ServiceLeftTime type as getMobileLeftTimes, but from a different API,
        // with notificationType choosing which count comes back.
        ApiParams(
            "tuya.m.notification.subscribe.info",
            "1.0"
        ).apply {
            //sms_notification 短信
            putPostData("notificationType", "sms_notification")
            isSessionRequire = true
            asyncRequest(this, ServiceLeftTime::class.java, listener)
        }
    }

    fun getAddServiceAll(listener: ResultListener<ArrayList<ServiceInfo>>) {
        ApiParams(
            "tuya.m.app.third.party.info",
            "4.0"
        ).apply {
            isSessionRequire = true
            asyncArrayList(this, ServiceInfo::class.java, listener)
        }
    }

    /**
     * Queries the voice settings for one scene by ruleId. getSMSInfo does the same against the SMS
     * API and also sends notificationType.
     */
    fun getMobileInfo(sceneId: String, listener: ResultListener<VoiceServiceInfo>) {
        ApiParams(
            "tuya.m.linkage.voice.config.user.query",
            "1.0"
        ).apply {
            isSessionRequire = true
            putPostData("ruleId", sceneId)
            asyncRequest(this, VoiceServiceInfo::class.java, listener)
        }
    }

    fun getSMSInfo(sceneId: String, listener: ResultListener<SMSServiceInfo>) {
        ApiParams(
            "tuya.m.notification.subscribe.linkage.usage",
            "1.0"
        ).apply {
            isSessionRequire = true
            //sms_notification 短信
            putPostData("notificationType", "sms_notification")
            putPostData("ruleId", sceneId)
            asyncRequest(this, SMSServiceInfo::class.java, listener)
        }
    }

    //</editor-fold>

    //<editor-fold desc="Face Recognition">
    fun getFaceMemberAll(relationId: Long, listResultListener: ResultListener<ArrayList<FaceDeviceMember>>) {
        // The home id goes into the body under the key gid rather than through the gid property,
        // as in getConditionDeviceAll.
        ApiParams("tuya.m.ai.face.person.group.get", "1.0").apply {
            isSessionRequire = true
            putPostData("gid", relationId)
            asyncArrayList(this, FaceDeviceMember::class.java, listResultListener)
        }
    }
    //</editor-fold>

    //<editor-fold desc="Collect">
    fun getCollectAll(relationId: Long, listResultListener: ResultListener<ArrayList<RecommendScene>>) {
        ApiParams("tuya.m.linkage.recom.query.collection", "1.0").apply {
            isSessionRequire = true
            gid = relationId
            asyncArrayList(this, RecommendScene::class.java, listResultListener)
        }
    }
    //</editor-fold>

    //<editor-fold desc="PID">
    fun getProductUrl(relationId: Long, productId: String, countryCode: String, listener: ResultListener<ProductUrl>) {
        // Builds a nested map that is sent as the single input field. site and type are always
        // present, and exactly one of pid or pidList is added.
        ApiParams("tuya.mall.public.app.site.access","1.0").apply {
            isSessionRequire = true
            gid = relationId
            val map = mutableMapOf<String, Any>(
                "site" to countryCode,
                "type" to 2
            )

            // Splitting on commas and dropping empty pieces counts the ids: "p1,,p2" becomes [p1,
            // p2], and "" becomes an empty list.
            val list = productId.split(",").filter { it.isNotEmpty() }
            // Zero or one id sends the raw productId string as pid. "p1" gives pid "p1", "" gives
            // pid "", and "p1," gives pid "p1," because the original string is used, not the
            // filtered entry. Two or more ids, as in "p1,p2", send pidList [p1, p2] instead.
            if (list.size <= 1) {
                map["pid"] = productId
            } else {
                map["pidList"] = list
            }
            putPostData("input", map)

            asyncRequest(this, ProductUrl::class.java, listener)
        }
    }

    fun getOemProductUrl(relationId: Long, productId: String, countryCode: String, listener: ResultListener<ProductUrl>) {
        ApiParams("tuya.seller.commodity.url.get", "1.0").apply {
            isSessionRequire = true
            gid = relationId
            // Sends productId whole as pid with no comma splitting, so a string holding several
            // ids reaches the server unchanged.
            putPostData("input", mapOf("pid" to productId, "site" to countryCode))
            asyncRequest(this, ProductUrl::class.java, listener)
        }
    }
    //</editor-fold>

    fun getCountLimit(relationId: Long, listener: ResultListener<CountLimit>) {
        // Returns one CountLimit object for the home from the rule count API.
        ApiParams("tuya.m.linkage.rule.query.count","1.0").apply {
            isSessionRequire = true
            gid = relationId
            asyncRequest(this, CountLimit::class.java, listener)
        }
    }

    fun getGuideBannerAll(listener: ResultListener<BannerList>) {
        ApiParams("tuya.m.common.lead.tip", "1.0").apply {
            isSessionRequire = true
            // The type value 2 is fixed and sent on every call.
            putPostData("type", 2)
            asyncRequest(this, BannerList::class.java, listener)
        }
    }
}
