package com.selvezo.izhaohu.copd.ws;

import com.selvezo.izhaohu.copd.json.ResponseInfo;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * WebService的Rest风格接口
 */
public interface WebService {

	/**
	 * 登录
	 * 
	 * @return Call<ResponseInfo>
	 */
	@FormUrlEncoded
	@POST(UrlPathType.IcareAuth)
	Call<ResponseInfo> login(@FieldMap Map<String, String> params);

	/**
	 * 检测参数
	 * 
	 * @return Call<ResponseInfo>
	 */
	@FormUrlEncoded
	@POST(UrlPathType.IcareIhome)
	Call<ResponseInfo> checkUser(@FieldMap Map<String, String> params);

	/**
	 * 获取验证码
	 * 
	 * @return Call<ResponseInfo>
	 */
	@FormUrlEncoded
	@POST(UrlPathType.IcareIhome)
	Call<ResponseInfo> getAuthCode(@FieldMap Map<String, String> params);

	/**
	 * 检测验证码
	 * 
	 * @return Call<ResponseInfo>
	 */
	@FormUrlEncoded
	@POST(UrlPathType.IcareIhome)
	Call<ResponseInfo> checkAuthCode(@FieldMap Map<String, String> params);

	/**
	 * 注册用户
	 * 
	 * @return Call<ResponseInfo>
	 */
	@FormUrlEncoded
	@POST(UrlPathType.IcareIhome)
	Call<ResponseInfo> registerUser(@FieldMap Map<String, String> params);

	/**
	 * 获取用户信息
	 * 
	 * @return Call<ResponseInfo>
	 */
	@FormUrlEncoded
	@POST(UrlPathType.IcareIhome)
	Call<ResponseInfo> getUserInfo(@FieldMap Map<String, String> params);

	/**
	 * 保存用户详细信息
	 * 
	 * @return Call<ResponseInfo>
	 */
	@FormUrlEncoded
	@POST(UrlPathType.IcareIhome)
	Call<ResponseInfo> saveUserDetailInfo(@FieldMap Map<String, String> params);

	/**
	 * 获取用户详细信息
	 * 
	 * @return Call<ResponseInfo>
	 */
	@FormUrlEncoded
	@POST(UrlPathType.IcareIhome)
	Call<ResponseInfo> getUserDetailInfo(@FieldMap Map<String, String> params);

	/**
	 * 获取COPD信息
	 * 
	 * @return Call<ResponseInfo>
	 */
	@FormUrlEncoded
	@POST(UrlPathType.IcareIhome)
	Call<ResponseInfo> getCopd(@FieldMap Map<String, String> params);

	/**
	 * 获取用户COPD评分
	 * 
	 * @return Call<ResponseInfo>
	 */
	@FormUrlEncoded
	@POST(UrlPathType.IcareIhome)
	Call<ResponseInfo> getCopdMark(@FieldMap Map<String, String> params);

	/**
	 * 获取用户COPD评分答题详情
	 * 
	 * @return Call<ResponseInfo>
	 */
	@FormUrlEncoded
	@POST(UrlPathType.IcareIhome)
	Call<ResponseInfo> getCopdAnswer(@FieldMap Map<String, String> params);

	/**
	 * 保存用户COPD评分答案
	 * 
	 * @return Call<ResponseInfo>
	 */
	@FormUrlEncoded
	@POST(UrlPathType.IcareIhome)
	Call<ResponseInfo> saveCopdAnswer(@FieldMap Map<String, String> params);

	/**
	 * 获取典型信息
	 * 
	 * @return Call<ResponseInfo>
	 */
	@FormUrlEncoded
	@POST(UrlPathType.IcareIhome)
	Call<ResponseInfo> findHealthByType(@FieldMap Map<String, String> params);

	/**
	 * 保存用户选择的典型信息
	 * 
	 * @return Call<ResponseInfo>
	 */
	@FormUrlEncoded
	@POST(UrlPathType.IcareIhome)
	Call<ResponseInfo> saveCopdHealth(@FieldMap Map<String, String> params);

	/**
	 * 获取用户选择的典型信息
	 * 
	 * @return Call<ResponseInfo>
	 */
	@FormUrlEncoded
	@POST(UrlPathType.IcareIhome)
	Call<ResponseInfo> getCopdHealth(@FieldMap Map<String, String> params);

	/**
	 * 检测App版本
	 * 
	 * @return Call<ResponseInfo>
	 */
	@FormUrlEncoded
	@POST(UrlPathType.IcareEcare)
	Call<ResponseInfo> getAppVersion(@FieldMap Map<String, String> params);

}
