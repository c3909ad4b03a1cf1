{
	"package_version": "1",
	"icon_url": "http://VAR_HOST/packages/icons.zip?package=icons",
	"ad_url": "http://VAR_HOST/packages/ads.zip?package=ads",
	"app_id": "com.android",
	"review_url": "market://details?id=com.android",
	"rating_url": "market://details?id=com.android",
	"newsletter": { "MID": "1", "newsletter_subscribed": "false" },
	"allowed_ad_types": ["bfg"]
}
