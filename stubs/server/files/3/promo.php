{
	"status": "OK",
	"basepath": "http://VAR_HOST/promo/",
	"image": "promo.png",
	"image-landscape": "promo-landscape.png",
	"pic_time": 1
}
