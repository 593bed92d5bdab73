/*
 * Builds the rows of a filter settings list and keeps each switch, slider and picker in step with
 * values stored in SharedPreferences. getView picks a row layout by position.
 * setSwitchOrNumberPickerFor reads each stored value through checkSwitchValue before attaching a
 * listener that sends changes to handleSwitchChange. handleSwitchChange writes the new value and
 * clears the values that conflict with it (the gender values among themselves, and location
 * against country). For the gender keys it also calls notifyDataSetChanged, so the rows are
 * rebuilt from the stored values. View references are kept in fields when their rows are bound, so
 * one row's handler can enable, disable or flip views in another row.
 */
package com.alvomex.merosathi.ui.filters

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.Service.LocationService
import com.alvomex.merosathi.model.Shared
import com.ybs.countrypicker.CountryPicker
import com.ybs.countrypicker.CountryPickerListener

import java.io.IOException
import java.util.Locale

import unnamed.Constants

/**
 * List adapter for the filter screen. Each getView call inflates a new view into the constructor's
 * container and ignores convertView. The view fields below point at whichever row was bound most
 * recently.
 */
class FiltersAdapter(
  private val inflater: LayoutInflater,
  private val container: ViewGroup?,
  private val context: Context?,
  private var activity: AppCompatActivity?,
  private val supportFragmentManager: FragmentManager?
) : BaseAdapter() {

  /**
   * Filled when the matching row is bound and null before that, in which case the ?. calls through
   * them do nothing. handleSwitchChange reads the male and female switches to work out the All
   * value, and flips the location and country switches against each other.
   */
  var maleSwitch: Switch? = null
  var femaleSwitch: Switch? = null
  var allSwitch: Switch? = null
  var locationSwitch: Switch? = null
  var countrySwitch: Switch? = null
  /**
   * Slider with steps 0 to 15. Each step adds 50 to a base of 250, so step 0 is 250 and step 15 is
   * 1000.
   */
  private var radiusSeekBar: SeekBar? = null
  private var radialDistance: TextView? = null
  var countryTitleText: TextView? = null
  var flagImageView: ImageView? = null
  /**
   * Neither this field nor progressBar is assigned in this class. While they are null, the update
   * button's ?. calls skip showing the spinner and requesting a location.
   */
  var locationService: LocationService? = null
  var progressBar: ProgressBar? = null
  /**
   * Enabled together with the location switch. setCurrentLocationText also enables it when no
   * location is stored, so a location can be fetched first.
   */
  private var updateButton: Button? = null
  private var currentLocationText: TextView? = null

  /**
   * The count comes from filterTitleArray. The positions hard-coded in getView (headers at 0, 4, 6
   * and 8, country at 7, distance at 9) must stay in line with that array.
   */
  override fun getCount(): Int {
    return filterTitleArray.size
  }

  /**
   * Returns the same constant string for every position; getView builds the rows from
   * filterTitleArray instead.
   */
  override fun getItem(position: Int): Any {
    return "Something"
  }

  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  /**
   * Each non-header branch turns the title at that position into a FilterKey with valueOf, which
   * throws IllegalArgumentException if the title is not an enum name.
   */
  override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
    when (position) {
      (0), (4) -> {
        val view = inflater.inflate(R.layout.section_header, container, false)
        // Section header
        val sectionHeaderTextView = view.findViewById<TextView>(R.id.section_header_textview)
        sectionHeaderTextView.text = filterTitleArray[position]

        return view
      }

      (6), (8) -> {
        // Same header layout as positions 0 and 4. Header titles are shown as they are and never
        // passed to FilterKey.valueOf.
        val view = inflater.inflate(R.layout.section_header, container, false)
        // Section header
        val sectionHeaderTextView = view.findViewById<TextView>(R.id.section_header_textview)
        sectionHeaderTextView.text = filterTitleArray[position]

        return view
      }

      (7) -> {
        // Country row. The title shows the stored country name rather than the result of
        // setTitleForTextView, and tapping the title opens the picker, which updates this title
        // and the flag in place.
        val rowView = inflater.inflate(R.layout.filter_row_with_switch, container, false)

        // Filter row title
        countryTitleText = rowView.findViewById<View>(R.id.filter_title_textview) as TextView?
        countryTitleText?.setOnClickListener(
          object : View.OnClickListener {
            override fun onClick(v: View?) {
              showCountryDialog()
            }
          }
        )

        // flagImageView has to be found before setCountryAndFlag runs, because that method writes
        // into it and into countryTitleText.
        flagImageView = rowView.findViewById<View>(R.id.filters_icon) as ImageView?
        setCountryAndFlag()

        //Filter row switch
        setSwitchOrNumberPickerFor(rowView, position, FilterKey.valueOf(filterTitleArray[position]))

        return rowView
      }

      (9) -> {
        // Distance row. The seek bar and update button are looked up before
        // setSwitchOrNumberPickerFor, because binding the location switch enables or disables
        // them. setCurrentLocationText runs last, so with no stored location its disabling wins.
        val rowView = inflater.inflate(R.layout.filter_row_with_slider_switch, container, false)

        // Filter row title
        val filterTitleTextView = rowView.findViewById<View>(R.id.filter_title_textview) as TextView
        filterTitleTextView.text = setTitleForTextView(
          position,
          FilterKey.valueOf(filterTitleArray[position])
        )

        // Filter row image view
        val imageView = rowView.findViewById<View>(R.id.filters_icon) as ImageView
        setDrawableForImageView(imageView, FilterKey.valueOf(filterTitleArray[position]))

        // Update location button
        updateButton = rowView.findViewById<View>(R.id.button_change_location) as Button?
        updateButton?.setOnClickListener(
          object : View.OnClickListener {
            override fun onClick(v: View?) {
              // Without an activity there is nothing to run the request against or show dialogs
              // on, so the tap is ignored.
              if (activity == null)
                return

              // Shows the spinner and raises it above sibling views. It is hidden again only
              // inside the callback below.
              progressBar?.visibility = View.VISIBLE
              progressBar?.bringToFront()

              // The callback reports success or failure. Its handling is posted with runOnUiThread
              // because it changes views and shows dialogs.
              locationService?.updateToNewLocation(activity!!) { success: Boolean ->

                if (activity != null) {
                  // The null check on activity is repeated because this code runs after the tap,
                  // when the callback fires.
                  activity!!.runOnUiThread(
                    object : Runnable {
                      override fun run() {
                        if (success) {
                          MaterialDialog(activity!!).apply {
                            cornerRadius(16.0f)
                            title(text = "Location Update Sucess.")
                            message(text = "Turn on location switch to start finding matches near you!")
                            show()
                          }
                        } else {
                          MaterialDialog(activity!!).apply {
                            cornerRadius(16.0f)
                            title(text = "Location Update Failed.")
                            message(text = "Please try again!")
                            show()
                          }
                        }

                        progressBar?.visibility = View.INVISIBLE
                        // A successful update lets the user turn on the location switch; after a
                        // failure the switch is disabled. The update button itself is left as it
                        // was.
                        locationSwitch?.isEnabled = success
                      }
                    }
                  )
                }
              }
            }
          }
        )

        // Radius distance seekbar
        radiusSeekBar = rowView.findViewById<View>(R.id.distance_location_seekbar) as SeekBar?
        radiusSeekBar?.max = 15
        radiusSeekBar?.setOnSeekBarChangeListener(
          object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, appProgress: Boolean) {
              // Maps a step to a distance: 250 plus 50 per step, capped at 1000. Step 0 gives 250,
              // step 7 gives 600, and step 15 gives 1000, labelled 1k+.
              val value: Int = if (progress * 50 + 250 >= 1000) 1000 else progress * 50 + 250
              var valueInString =
                if (value >= 1000) "1k+ miles" else "$value miles"
              // Any country other than exactly United States is shown in km, converting the miles
              // and dropping the fraction. For example, 250 × 1.60934 = 402.3, which shows as 402
              // kms. Only the label changes; the value saved on release is the same mile figure.
              if (Shared.currentUser.country != "United States") {
                valueInString = if (value >= 1000) {
                  "1.6k+ kms"
                } else {
                  val kmValue = value * 1.60934
                  "${kmValue.toInt()} kms"
                }
              }
              radialDistance?.text = valueInString
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // Only the final position is saved, once the touch ends, rather than on every change.
            // The formula matches onProgressChanged but has no cap; with a max of 15, the highest
            // saved value is 15 × 50 + 250 = 1000.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
              // Save the selected radius, using the maximum step when no seekbar is given
              val value: Int = (seekBar?.progress ?: 15) * 50 + 250
              FilterStatus().setCurrentFilterRadius(value)
            }
          }
        )

        // Radial distance default text view
        radialDistance = rowView.findViewById<View>(R.id.radial_distance) as TextView?
        setSeekBarRadialDistanceText()

        // Switch
        setSwitchOrNumberPickerFor(rowView, position, FilterKey.valueOf(filterTitleArray[position]))

        // The label text is changed only when no coordinates are stored; otherwise the layout's
        // own text stays.
        currentLocationText = rowView.findViewById<View>(R.id.filter_textview1) as TextView?
        setCurrentLocationText()

        return rowView
      }


      else -> {
        // Every other position, including the gender and age rows, uses the plain switch layout.
        // setSwitchOrNumberPickerFor decides whether the switch is kept or replaced by the age
        // text.
        val rowView = inflater.inflate(R.layout.filter_row_with_switch, container, false)

        // Filter row title
        val filterTitleTextView = rowView.findViewById<View>(R.id.filter_title_textview) as TextView
        filterTitleTextView.text = setTitleForTextView(
          position,
          FilterKey.valueOf(filterTitleArray[position])
        )

        // Filter row icon
        val imageView = rowView.findViewById<View>(R.id.filters_icon) as ImageView
        setDrawableForImageView(imageView, FilterKey.valueOf(filterTitleArray[position]))

        // Filter row switch
        setSwitchOrNumberPickerFor(rowView, position, FilterKey.valueOf(filterTitleArray[position]))

        return rowView
      }
    }
  }

  /**
   * Gender rows reuse their array title. The age and distance rows get fixed labels, and the
   * country row shows Shared.currentUser.country; the leading spaces are part of the displayed
   * text. Because this is a when expression with no else, it must cover every FilterKey, so adding
   * a key needs a new branch here.
   */
  fun setTitleForTextView(position: Int, filterKey: FilterKey): String {
    return when (filterKey) {
      FilterKey.Male -> {
        filterTitleArray[position]
      }

      FilterKey.Female -> {
        filterTitleArray[position]
      }

      FilterKey.All -> {
        filterTitleArray[position]
      }

      FilterKey.MinMaxAge -> {
        " Age Range (Min - Max)"
      }

      FilterKey.RadialDistance -> {
        " Max radial distance"
      }

      FilterKey.Country -> {
        " ${Shared.currentUser.country}"
      }
    }
  }

  /**
   * Acts only when both coordinates are exactly 0.0, which is treated as no location. In that case
   * it labels the row, disables the slider and the location switch, and enables the update button
   * so a location can be fetched. With any other coordinates it changes nothing.
   */
  fun setCurrentLocationText() {
    if (Shared.currentUser.latitude == 0.0 &&
      Shared.currentUser.longitude == 0.0) {
      currentLocationText?.text = "Location Not Set"
      radiusSeekBar?.isEnabled = false
      locationSwitch?.isEnabled = false
      updateButton?.isEnabled = true
    }
  }

  // Function for get current city and country code
  @Throws(IOException::class)
  fun getLocationAddress(): String {

    // Reverse-geocodes the stored coordinates in the device locale, asking for at most one result.
    // Geocoder can throw IOException, which reaches the caller as declared, and a null context
    // throws at the !! below.
    val latitude: Double = Shared.currentUser.latitude
    val longitude: Double = Shared.currentUser.longitude

    val geocoder = Geocoder(context!!, Locale.getDefault())
    val addresses: List<Address> = geocoder.getFromLocation(latitude, longitude, 1)

    // No match returns Not Set with the same leading space the other row titles use. Otherwise the
    // result is the city, a comma and the country code.
    if (addresses.isEmpty()) {
      return " Not Set"
    }

    val city = addresses[0].locality
    return " $city, ${addresses[0].countryCode}"
  }

  /**
   * The distance and country keys share the location icon. The country row built in getView never
   * calls this method and shows its flag instead.
   */
  fun setDrawableForImageView(imageView: ImageView, filterKey: FilterKey) {
    when (filterKey) {
      FilterKey.Male -> imageView.setImageResource(R.drawable.ic_male)
      FilterKey.Female -> imageView.setImageResource(R.drawable.ic_female)
      FilterKey.All -> imageView.setImageResource(R.drawable.ic_male_female)
      FilterKey.MinMaxAge -> imageView.setImageResource(R.drawable.ic_age_range)
      FilterKey.RadialDistance -> imageView.setImageResource(R.drawable.ic_location)
      FilterKey.Country -> imageView.setImageResource(R.drawable.ic_location)
    }
  }

  /**
   * The minimum and maximum ages are each kept in a preferences file named after their own key.
   * They default to 18 and 90 when nothing is stored.
   */
  fun setAgeRangeTextView(textView: TextView) {
    val minAgeFilter = MeroSathiApplication.context
      .getSharedPreferences(Constants.HSMinAgeFilterUserDefault, Context.MODE_PRIVATE)
      .getInt(Constants.HSMinAgeFilterUserDefault, 18)
    val maxAgeFilter = MeroSathiApplication.context
      .getSharedPreferences(Constants.HSMaxAgeFilterUserDefault, Context.MODE_PRIVATE)
      .getInt(Constants.HSMaxAgeFilterUserDefault, 90)
    textView.text = "$minAgeFilter - $maxAgeFilter"
  }

  /**
   * Each key is stored in its own preferences file named after that key.
   * When nothing is stored, All defaults to true and every other key defaults to false.
   */
  fun checkSwitchValue(filterKey: FilterKey): Boolean {
    // Each branch reads from a file named by the same constant it uses as the key, so these names
    // must match the ones handleSwitchChange writes. MinMaxAge falls to else and is always false.
    return when (filterKey) {
      FilterKey.Male -> {
        val shared = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSMaleFilterUserDefault, Context.MODE_PRIVATE)

        if (shared.contains(Constants.HSMaleFilterUserDefault)) {
          shared.getBoolean(Constants.HSMaleFilterUserDefault, false)
        } else {
          false
        }
      }

      FilterKey.Female -> {
        val shared = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSFemaleFilterUserDefault, Context.MODE_PRIVATE)

        if (shared.contains(Constants.HSFemaleFilterUserDefault)) {
          shared.getBoolean(Constants.HSFemaleFilterUserDefault, false)
        } else {
          false
        }
      }

      FilterKey.All -> {
        val shared = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSAllFilterUserDefault, Context.MODE_PRIVATE)

        if (shared.contains(Constants.HSAllFilterUserDefault)) {
          shared.getBoolean(Constants.HSAllFilterUserDefault, false)
        } else {
          true
        }
      }

      FilterKey.RadialDistance -> {
        val shared = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSLocationBoolUserDefault, Context.MODE_PRIVATE)

        if (shared.contains(Constants.HSLocationBoolUserDefault)) {
          shared.getBoolean(Constants.HSLocationBoolUserDefault, false)
        } else {
          false
        }
      }

      FilterKey.Country -> {
        val shared = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSCountryBoolUserDefault, Context.MODE_PRIVATE)

        if (shared.contains(Constants.HSCountryBoolUserDefault)) {
          shared.getBoolean(Constants.HSCountryBoolUserDefault, false)
        } else {
          false
        }
      }

      else -> false
    }
  }

  // Function for radial distance seekbar
  fun setSeekBarRadialDistanceText() {
    // Reverses the slider formula: a stored 600 gives step (600 - 250) / 50 = 7. Integer division
    // drops the remainder, so a value between steps lands on the step below.
    val distance = FilterStatus().getCurrentFilterRadius()
    radiusSeekBar?.progress = (distance - 250) / 50

    // Uses the same labels as onProgressChanged, built from the stored value: 1000 or more reads
    // 1k+ miles; otherwise the exact miles are shown, or km for any country other than United
    // States.
    var valueInString = if (distance >= 1000) "1k+ miles" else "$distance miles"
    if (Shared.currentUser.country != "United States") {
      valueInString = if (distance >= 1000) {
        "1.6k+ kms"
      } else {
        val kmValue = distance * 1.60934
        "${kmValue.toInt()} kms"
      }
    }
    radialDistance?.text = valueInString
  }

  // Function for show country picker dialog
  fun showCountryDialog() {
    // The picker is a dialog fragment shown through the activity's fragment manager, so nothing
    // happens without an activity.
    if (activity == null)
      return

    val picker = CountryPicker.newInstance("Select Country")  // dialog title
    picker?.setListener(object : CountryPickerListener {
      // Updates the row in place and saves the name and the flag resource ID, each in its own
      // preferences file, so setCountryAndFlag shows the same choice when the row is rebuilt.
      // commit writes synchronously.
      override fun onSelectCountry(name: String?, code: String?, dialCode: String?, flagDrawableResID: Int) {
        countryTitleText?.text = name

        flagImageView?.setImageResource(flagDrawableResID)

        var editor = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSCountryNameUserDefault, Context.MODE_PRIVATE)
          ?.edit()
        editor?.putString(Constants.HSCountryNameUserDefault, name)
        editor?.commit()

        editor = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSCountryFlagIdUserDefault, Context.MODE_PRIVATE)
          ?.edit()
        editor?.putInt(Constants.HSCountryFlagIdUserDefault, flagDrawableResID)
        editor?.commit()

        // picker is captured from the enclosing function, and the listener closes the dialog
        // itself after saving.
        picker.dismiss()
      }
    })

    picker.show((activity)!!.supportFragmentManager, "countryPicker")
  }

  /**
   * Reads back what the picker saved. With no saved name the title reads Not Set, and with no
   * saved flag (-1), or any negative value, the world icon is used.
   */
  fun setCountryAndFlag() {
    val userCountryName = MeroSathiApplication.context
      .getSharedPreferences(Constants.HSCountryNameUserDefault, Context.MODE_PRIVATE)
      .getString(Constants.HSCountryNameUserDefault, "Not Set")
    val userFlag = MeroSathiApplication.context
      .getSharedPreferences(Constants.HSCountryFlagIdUserDefault, Context.MODE_PRIVATE)
      .getInt(Constants.HSCountryFlagIdUserDefault, -1)

    countryTitleText?.text = userCountryName

    if (userFlag < 0) {
      flagImageView?.setImageResource(R.drawable.ic_world)
    } else {
      flagImageView?.setImageResource(userFlag)
    }
  }

  // Function to handle switch change
  fun handleSwitchChange(filterKey: FilterKey, isChecked: Boolean) {
    // Writes the new switch state plus the states that depend on it. Turning on one gender switch
    // clears the other and turns all off, and turning all on clears both genders. Turning on
    // location or country turns the other one off.
    when (filterKey) {
      FilterKey.Male -> {
        // Choosing male always stores female as false, so the two are never saved as on together.
        var editor = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSMaleFilterUserDefault, Context.MODE_PRIVATE)
          ?.edit()
        editor?.putBoolean(Constants.HSMaleFilterUserDefault, isChecked)
        editor?.commit()

        editor = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSFemaleFilterUserDefault, Context.MODE_PRIVATE)
          ?.edit()
        editor?.putBoolean(Constants.HSFemaleFilterUserDefault, false)
        editor?.commit()

        // All is stored as the negation of male-or-female being on. If male is turned on, All
        // becomes false; if male is turned off while the female switch is off, All becomes true.
        // If either switch has not been bound yet, the value before negation is false, so All is
        // stored as true.
        var isAllChecked = if (maleSwitch != null && femaleSwitch != null) {
          if (isChecked) true else femaleSwitch!!.isChecked
        } else {
          false
        }

        isAllChecked = !isAllChecked
        editor = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSAllFilterUserDefault, Context.MODE_PRIVATE)
          ?.edit()
        editor?.putBoolean(Constants.HSAllFilterUserDefault, isAllChecked)
        editor?.commit()

        // Rebuilds every row from the saved values, so the female and all switches show what was
        // just written. Rebinding sets isChecked before attaching listeners, so the rebuild does
        // not start another round of writes.
        notifyDataSetChanged()
      }

      FilterKey.Female -> {
        var editor = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSFemaleFilterUserDefault, Context.MODE_PRIVATE)
          ?.edit()
        editor?.putBoolean(Constants.HSFemaleFilterUserDefault, isChecked)
        editor?.commit()

        editor = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSMaleFilterUserDefault, Context.MODE_PRIVATE)
          ?.edit()
        editor?.putBoolean(Constants.HSMaleFilterUserDefault, false)
        editor?.commit()

        // Same rule as for male, with the roles of the two switches swapped.
        var isAllChecked = if (maleSwitch != null && femaleSwitch != null) {
          if (maleSwitch!!.isChecked || isChecked) true else false
        } else {
          false
        }

        isAllChecked = !isAllChecked
        editor = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSAllFilterUserDefault, Context.MODE_PRIVATE)
          ?.edit()
        editor?.putBoolean(Constants.HSAllFilterUserDefault, isAllChecked)
        editor?.commit()

        notifyDataSetChanged()
      }

      // Turning all on or off clears both male and female. Once all is on, its switch is bound as
      // not clickable, so it can be turned off only through the male or female switches.
      FilterKey.All -> {
        var editor = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSAllFilterUserDefault, Context.MODE_PRIVATE)
          ?.edit()
        editor?.putBoolean(Constants.HSAllFilterUserDefault, isChecked)
        editor?.commit()

        editor = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSFemaleFilterUserDefault, Context.MODE_PRIVATE)
          ?.edit()
        editor?.putBoolean(Constants.HSFemaleFilterUserDefault, false)
        editor?.commit()

        editor = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSMaleFilterUserDefault, Context.MODE_PRIVATE)
          ?.edit()
        editor?.putBoolean(Constants.HSMaleFilterUserDefault, false)
        editor?.commit()

        notifyDataSetChanged()
      }

      FilterKey.RadialDistance -> {
        // Turning location on turns country off. Setting countrySwitch.isChecked fires that
        // switch's listener, which runs the Country branch with false and writes the same false
        // value.
        if (isChecked) {
          var editor = MeroSathiApplication.context
            .getSharedPreferences(Constants.HSCountryBoolUserDefault, Context.MODE_PRIVATE)
            ?.edit()
          editor?.putBoolean(Constants.HSCountryBoolUserDefault, !isChecked)

          countrySwitch?.isChecked = !isChecked
          editor?.commit()
        }

        val editor = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSLocationBoolUserDefault, Context.MODE_PRIVATE)
          ?.edit()
        editor?.putBoolean(Constants.HSLocationBoolUserDefault, isChecked)

        // The slider and the update button follow the location switch.
        radiusSeekBar?.isEnabled = isChecked
        updateButton?.isEnabled = isChecked

        editor?.commit()
      }

      FilterKey.Country -> {
        // Turning country on turns location off. Flipping locationSwitch runs the RadialDistance
        // branch with false, which also disables the slider and the update button.
        if (isChecked) {
          val editor = MeroSathiApplication.context
            .getSharedPreferences(Constants.HSLocationBoolUserDefault, Context.MODE_PRIVATE)
            ?.edit()
          editor?.putBoolean(Constants.HSLocationBoolUserDefault, !isChecked)
          editor?.commit()

          locationSwitch?.isChecked = !isChecked
        }

        val editor = MeroSathiApplication.context
          .getSharedPreferences(Constants.HSCountryBoolUserDefault, Context.MODE_PRIVATE)
          ?.edit()
        editor?.putBoolean(Constants.HSCountryBoolUserDefault, isChecked)
        editor?.commit()
      }

      // The age row has no switch; a row tap opens a picker instead, so there is nothing to store
      // here.
      FilterKey.MinMaxAge -> {}
    }
  }

  /**
   * For switch rows, this finds the switch, keeps it in its field, sets it from checkSwitchValue,
   * and only then attaches the listener. Because of that order, the initial isChecked never calls
   * handleSwitchChange. Each listener looks up its key from filterTitleArray again at the captured
   * position.
   */
  fun setSwitchOrNumberPickerFor(rowView: View, position: Int, filterKey: FilterKey) {
    when (filterKey) {
      FilterKey.Male -> {
        maleSwitch = rowView.findViewById<View>(R.id.filter_switch) as Switch?
        maleSwitch?.isChecked = checkSwitchValue(
          FilterKey.valueOf(
            filterTitleArray[position]
          )
        )
        maleSwitch?.setOnCheckedChangeListener { _, checkValue ->
          handleSwitchChange(FilterKey.valueOf(filterTitleArray[position]), checkValue)
        }
        // Switch rows hide the age text view that the shared row layout also contains.
        rowView.findViewById<TextView>(R.id.age_textview).visibility = TextView.GONE
      }

      FilterKey.Female -> {
        femaleSwitch = rowView.findViewById<View>(R.id.filter_switch) as Switch?
        femaleSwitch?.isChecked = checkSwitchValue(
          FilterKey.valueOf(
            filterTitleArray[position]
          )
        )
        femaleSwitch?.setOnCheckedChangeListener { _, checkValue ->
          handleSwitchChange(FilterKey.valueOf(filterTitleArray[position]), checkValue)
        }
        rowView.findViewById<TextView>(R.id.age_textview).visibility = TextView.GONE
      }

      FilterKey.All -> {
        allSwitch = rowView.findViewById<View>(R.id.filter_switch) as Switch?
        val value =
          checkSwitchValue(FilterKey.valueOf(filterTitleArray[position]))
        allSwitch?.isChecked = value
        // Once all is on, tapping its switch cannot turn it off.
        if (value) allSwitch?.isClickable = false
        allSwitch?.setOnCheckedChangeListener { _, checkValue ->
          handleSwitchChange(FilterKey.valueOf(filterTitleArray[position]), checkValue)
        }
        rowView.findViewById<TextView>(R.id.age_textview).visibility = TextView.GONE
      }

      // The age row replaces the switch with the age range text and opens AgePickerFragment,
      // passing the row's text view, when the row is tapped. The tap needs both context and
      // supportFragmentManager; if either is null, the !! throws.
      FilterKey.MinMaxAge -> {
        // Remove switch
        rowView.findViewById<View>(R.id.filter_switch).visibility = View.GONE

        // Show age range text view
        val textView = rowView.findViewById<View>(R.id.age_textview) as TextView
        setAgeRangeTextView(textView)

        // Dialog for age picker
        rowView.setOnClickListener(
          object : View.OnClickListener {
            override fun onClick(view: View?) {
              val agePickerDialog = AgePickerFragment(context!!, textView)
              agePickerDialog.show(supportFragmentManager!!, "minAgePicker")
            }
          }
        )
      }

      // The slider and the update button are enabled from the stored value. In getView they are
      // looked up before this call; if they were not, the ?. calls here would do nothing.
      FilterKey.RadialDistance -> {
        locationSwitch = rowView.findViewById<View>(R.id.filter_switch) as Switch?

        val value = checkSwitchValue(FilterKey.valueOf(filterTitleArray[position]))
        locationSwitch?.isChecked = value

        radiusSeekBar?.isEnabled = value
        updateButton?.isEnabled = value

        locationSwitch?.setOnCheckedChangeListener { _, checkValue ->
          handleSwitchChange(FilterKey.valueOf(filterTitleArray[position]), checkValue)
        }
        rowView.findViewById<TextView>(R.id.age_textview).visibility = TextView.GONE
      }

      FilterKey.Country -> {
        // Unlike the other switch rows, the country row leaves the age text view as the layout
        // defines it.
        countrySwitch = rowView.findViewById<View>(R.id.filter_switch) as Switch?
        val value = checkSwitchValue(FilterKey.valueOf(filterTitleArray[position]))
        countrySwitch?.isChecked = value
        countrySwitch?.setOnCheckedChangeListener { _, checkValue ->
          handleSwitchChange(FilterKey.valueOf(filterTitleArray[position]), checkValue)
        }
      }

    }
  }
}
