package com.velnelio.shelly.home
