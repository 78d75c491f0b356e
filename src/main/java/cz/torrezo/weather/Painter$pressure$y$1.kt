package cz.torrezo.weather
