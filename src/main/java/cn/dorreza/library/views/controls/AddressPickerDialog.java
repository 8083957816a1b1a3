/*
 * Shows a dialog with three linked wheels for province, city and district, filled from an XML
 * asset that is parsed once during construction. loadAreaData builds name arrays keyed by parent
 * name. When a parent wheel changes, updateCities and updateDistricts refill the child wheel and
 * reset it to its first item. This keeps selectedProvince, selectedCity, selectedDistrict and
 * selectedDistrictId in step with the wheels. Pressing OK copies those four fields into a
 * ShippingAddressVo and passes it to the listener, and any click closes the dialog.
 */
package cn.dorreza.library.views.controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cn.dorreza.library.common.AddressXmlHandler;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.model.AddrCity;
import cn.dorreza.library.model.AddrDistric;
import cn.dorreza.library.model.AddrProvince;
import cn.dorreza.library.model.ShippingAddressVo;
import cn.dorreza.library.views.wheel.ArrayWheelAdapter;
import cn.dorreza.library.views.wheel.OnWheelChangedListener;
import cn.dorreza.library.views.wheel.WheelView;

import com.drabeto.borrow.R;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class AddressPickerDialog extends Dialog implements View.OnClickListener, OnWheelChangedListener {

	private WheelView provinceWheel, cityWheel, districtWheel;
	private Button okButton, cancelButton;
	private AddressListener listener;

	/**
	 * Province names in the order the parser returned them, so wheel item i is provinceNames[i];
	 * only loadAreaData assigns this array.
	 */
	protected String[] provinceNames;
	/**
	 * cityMap is keyed by province name, districtMap by city name and districtIdMap by city name
	 * plus district name. Equal names under different parents overwrite one another.
	 */
	protected Map<String, String[]> cityMap = new HashMap<String, String[]>();
	protected Map<String, String[]> districtMap = new HashMap<String, String[]>();
	protected Map<String, String> districtIdMap = new HashMap<String, String>();

	/**
	 * Only selectedDistrict and selectedDistrictId start as ""; selectedProvince and selectedCity
	 * stay null until loadAreaData or the wheel updates assign them.
	 */
	protected String selectedProvince, selectedCity, selectedDistrict = "", selectedDistrictId = "";
	ShippingAddressVo selectedAddress;
	Activity activity;

	public AddressPickerDialog(Activity context) {
		super(context, R.style.ImageDialog);
		this.activity = context;
		Window window = this.getWindow();
		android.view.WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
		wl.x = 0;
		wl.y = AppUtils.getScreenHeight(context);
		window.setAttributes(wl);
		this.setCanceledOnTouchOutside(true);

		// The content view must be set before the bind calls below, because findViewById searches
		// this layout.
		setContentView(R.layout.pop_choose_addr);
		this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		// Wheels and buttons must be bound before initWheels, which sets adapters on the wheels
		// and reads their current items.
		bindButtons();
		bindWheels();
		setWheelListeners();

		initWheels();
	}

	private void bindWheels() {
		provinceWheel = (WheelView) findViewById(R.id.id_province);
		cityWheel = (WheelView) findViewById(R.id.id_city);
		districtWheel = (WheelView) findViewById(R.id.id_district);
	}

	private void setWheelListeners() {
		provinceWheel.addChangingListener(this);
		cityWheel.addChangingListener(this);
		districtWheel.addChangingListener(this);
	}

	private void bindButtons() {
		okButton = (Button) findViewById(R.id.btn_ok);
		cancelButton = (Button) findViewById(R.id.btn_cancel);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The OK branch rebuilds selectedAddress from the current fields before notifying, so the
		// listener sees the wheels' latest state; with no listener set, OK just closes.
		switch (v.getId()) {
		case R.id.btn_ok:
			buildSelectedAddress();
			if (listener != null) {
				listener.onAddressSelected(selectedAddress);
			}
			break;
		case R.id.btn_cancel:
			dismiss();
			break;
		}

		// Runs after every branch, so clicking OK also closes the dialog.
		dismiss();
	}

	/**
	 * Listener for changing WheelPicker.
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// A province change cascades through updateCities into updateDistricts. A city change
		// refills only the districts. A district change only re-reads the selection from the
		// current city's array.
		if (wheel == provinceWheel) {
			updateCities();
		} else if (wheel == cityWheel) {
			updateDistricts();
		} else if (wheel == districtWheel) {
			selectedDistrict = districtMap.get(selectedCity)[newValue];
			// The key joins city and district with "|", matching the keys written in loadAreaData;
			// a pair that is not stored yields a null id.
			selectedDistrictId = districtIdMap.get(selectedCity + "|" + selectedDistrict);
		}
	}

	/**
	 * Resolves the city from the city wheel's index within cityMap[selectedProvince], then shows
	 * that city's districts and selects the first. Example: if cityMap[P] is [A, B] and the wheel
	 * is at 1, selectedCity becomes B and the wheel lists districtMap[B].
	 */
	private void updateDistricts() {
		int pCurrent = cityWheel.getCurrentItem();
		selectedCity = cityMap.get(selectedProvince)[pCurrent];
		String[] areas = districtMap.get(selectedCity);

		// A missing or empty district list is shown as one blank item, so areas[0] exists;
		// selectedDistrict becomes "" and the id lookup uses the key "city|".
		if (areas == null || areas.length == 0) {
			areas = new String[] { "" };
		}
		districtWheel.setViewAdapter(new ArrayWheelAdapter<String>(activity, areas));
		// Resetting to item 0 makes the first district the selection whenever the city changes.
		districtWheel.setCurrentItem(0);
		int pDistrictName = districtWheel.getCurrentItem();

		selectedDistrict = areas[pDistrictName];
		selectedDistrictId = districtIdMap.get(selectedCity + "|" + selectedDistrict);
	}

	/**
	 * Reads the province from the province wheel, fills the city wheel and resets it to 0. It then
	 * calls updateDistricts, which reads that reset index.
	 */
	private void updateCities() {
		int pCurrent = provinceWheel.getCurrentItem();
		selectedProvince = provinceNames[pCurrent];
		String[] cities = cityMap.get(selectedProvince);
		// Writes each city name to the debug log with an empty tag; it does not affect the
		// selection.
		for (int i = 0; cities != null && i < cities.length; i++) {
			Log.d("", "info:" + cities[i]);
		}

		// Only a missing entry is replaced; a province stored with a zero-length city array keeps
		// that empty array.
		if (cities == null) {
			cities = new String[] { "" };
			// updateDistricts reads the cities from the map.
			cityMap.put(selectedProvince, cities);
		}
		cityWheel.setViewAdapter(new ArrayWheelAdapter<String>(activity, cities));
		cityWheel.setCurrentItem(0);
		updateDistricts();
	}

	private void initWheels() {
		// The data must be loaded first, because the adapter below takes provinceNames.
		loadAreaData();
		provinceWheel.setViewAdapter(new ArrayWheelAdapter<String>(activity, provinceNames));

		// Each wheel shows seven rows.
		provinceWheel.setVisibleItems(7);
		cityWheel.setVisibleItems(7);
		districtWheel.setVisibleItems(7);

		updateCities();
		// updateCities has already called updateDistricts, so this recomputes the same selection
		// from unchanged wheel positions.
		updateDistricts();
	}

	// 载入xml数据
	protected void loadAreaData() {
		AssetManager asset = activity.getAssets(); // 获得assets资源管理器（assets中的文件无法直接访问，可以使用AssetManager访问）
		try {
			// AddressXmlHandler collects the parsed provinces as the SAX parser streams the asset.
			InputStream input = asset.open("province_data.xml");
			// 创建一个解析xml的工厂对象
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser parser = spf.newSAXParser(); // 解析xml
			AddressXmlHandler handler = new AddressXmlHandler();
			parser.parse(input, handler);
			input.close();
			// 获取解析出来的数据
			List<AddrProvince> provinceList = handler.getProvinces();

			// Seeds the selection from the first province, city and district. initWheels then
			// overwrites these fields through updateCities and updateDistricts, which use names.
			if (provinceList != null && !provinceList.isEmpty()) {
				selectedProvince = provinceList.get(0).Id;
				List<AddrCity> cityList = provinceList.get(0).citylist;
				if (cityList != null && !cityList.isEmpty()) {
					selectedCity = cityList.get(0).Name;
					List<AddrDistric> districtList = cityList.get(0).districdlist;
					if (!districtList.isEmpty()) {
						selectedDistrict = districtList.get(0).Name;
						selectedDistrictId = districtList.get(0).Id;
					}
				}
			}

			// Builds the lookup tables: cityMap[province name] holds city names, districtMap[city
			// name] holds district names, and districtIdMap["city|district"] holds the id.
			// Example: city A with district X, id 101, stores "A|X" mapped to 101.
			provinceNames = new String[provinceList.size()];
			for (int i = 0; i < provinceList.size(); i++) {
				provinceNames[i] = provinceList.get(i).Name;
				List<AddrCity> cityList = provinceList.get(i).citylist;

				String[] cityNames = new String[cityList.size()];
				for (int j = 0; j < cityList.size(); j++) {
					cityNames[j] = cityList.get(j).Name;
					List<AddrDistric> districtList = cityList.get(j).districdlist;

					String[] distrinctNameArray = new String[districtList.size()];
					AddrDistric[] distrinctArray = new AddrDistric[districtList.size()];

					for (int k = 0; k < districtList.size(); k++) {
						AddrDistric addrDistric = new AddrDistric();
						addrDistric.Name = districtList.get(k).Name;
						// Keyed by city and district name, so equal district names in different
						// cities stay apart.
						districtIdMap.put(cityNames[j] + "|" + districtList.get(k).Name, districtList.get(k).Id);
						distrinctArray[k] = addrDistric;
						distrinctNameArray[k] = addrDistric.Name;
					}
					// 区/县对于城市
					districtMap.put(cityNames[j], distrinctNameArray);
				}
				// 市对于省份
				cityMap.put(provinceList.get(i).Name, cityNames);
			}
		}catch (Throwable e) {
			// Any exception or error from opening or parsing is printed and swallowed, and the
			// maps keep whatever entries were added before the failure.
			e.printStackTrace();
		}
	}

	/**
	 * Creates a new value object on each OK press, so an address already given to a listener is
	 * not changed by later wheel moves.
	 */
	private void buildSelectedAddress() {
		selectedAddress = new ShippingAddressVo();
		selectedAddress.provinceName = selectedProvince;
		selectedAddress.cityName = selectedCity;
		selectedAddress.districtName = selectedDistrict;
		selectedAddress.districtId = selectedDistrictId;
	}

	public void setAddressListener(AddressListener listener) {
		this.listener = listener;
	}

	/**
	 * Called only from the OK button, with the address built at that moment.
	 */
	public interface AddressListener {
		void onAddressSelected(ShippingAddressVo address);
	}
}
